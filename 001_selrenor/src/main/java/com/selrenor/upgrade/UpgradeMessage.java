package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * Control message whose type string is compared with the STARTSTAGETWO and RESET constants. The
 * type lives in its own field rather than in StreamRecord's data, which stays null, so toString
 * throws.
 */
public class UpgradeMessage extends StreamRecord implements Serializable {

	private static final long serialVersionUID = -431394834436670555L;

	public static final String STARTSTAGETWO = "STARTSTAGETWO";	
	public static final String RESET = "RESET";
	
	private String type;
	
	public UpgradeMessage (String messageType) {
		type = messageType;
	}
	/**
	 * equals is called on the constant, so a null type simply gives false.
	 */
	public boolean isStartStartStageTwo () {
		return STARTSTAGETWO.equals(type);
	}
	public boolean isReset () {
		return RESET.equals(type);
	}
}
