/*
 * Single-method callback interface that receives a long percentage value from whoever drives it.
 */
package com.selrenor.upgrade;

public interface PercentCompleteInterface {
    void updatePercentComplete(long percentComplete);
}
