/*
 * Progress listener that UpgradeFile.send gives percentages to and then tells when the copy is
 * complete.
 */
package com.selrenor.upgrade;

public interface PercentCompleteInterface {
	public void updatePercentComplete (long percentComplete);
	public void copyComplete ();
}
