/*
 * Serializable Status subtype whose two constructors only forward to Status's no-argument or
 * string constructor.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeServerStatus extends Status implements Serializable {

	public UpgradeServerStatus() {
	}

	public UpgradeServerStatus(String s) {
		super(s);
	}
}
