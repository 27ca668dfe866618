/*
 * Checked exception that UpgradeFile's receive methods declare, optionally carrying an error
 * message.
 */
package com.selrenor.upgrade;

public class InterProcessComException extends Exception {
	private static final long serialVersionUID = -7990182645927652675L;

	public InterProcessComException () {
		super ();
	}
	public InterProcessComException (String error) {
		super (error);
	}
}
