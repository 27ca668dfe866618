/*
 * Serializable Status subtype whose two constructors only forward to Status's no-argument or
 * string constructor.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeScriptStatus extends Status implements Serializable {

	public UpgradeScriptStatus() {
	}

	public UpgradeScriptStatus(String s) {
		super(s);
	}
}
