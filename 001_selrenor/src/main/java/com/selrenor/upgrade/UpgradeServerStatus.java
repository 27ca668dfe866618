/*
 * Serializable Status subtype that is built empty or passes a status string on to Status's
 * constructor.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeServerStatus extends Status implements Serializable {
	private static final long serialVersionUID = -7863142247170751783L;
	public UpgradeServerStatus () {
		
	}
	public UpgradeServerStatus (String statusString) {
		super (statusString);
	}
}
