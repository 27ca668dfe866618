/*
 * Serializable Status subtype that is built empty or passes a status string on to Status's
 * constructor.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeScriptStatus extends Status implements Serializable {
	private static final long serialVersionUID = 8979560988803132456L;
	public UpgradeScriptStatus () {
		
	}
	public UpgradeScriptStatus (String statusString) {
		super (statusString);
	}
}
