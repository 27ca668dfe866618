/*
 * Polled by UpgradeFile.send to ask whether a transfer should stop early.
 */
package com.selrenor.upgrade;

public interface UpgradeCanceledInterface {
	public boolean isCanceled ();
}
