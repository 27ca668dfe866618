/*
 * Callback that is handed a running count of data bytes read so far.
 */
package com.selrenor.upgrade;

public interface MD5_Check_Progress_Interface {
	public void setProgress (long numDataBytesRead);
}
