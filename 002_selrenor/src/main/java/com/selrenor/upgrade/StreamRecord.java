/*
 * Keeps a private copy of bytes given as an array or a string, returns the stored array itself,
 * and decodes it back to text on request.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * Serializable holder for a record stored as a copy of raw bytes.
 */
public class StreamRecord implements Serializable {

	protected byte[] data;

	StreamRecord() {
		super();
	}

	StreamRecord(byte[] data) {
		super();
		setData(data);
	}

	StreamRecord(String dataStr) {
		super();
		setData(dataStr);
	}

	/**
	 * Returns the stored array itself rather than a copy, so changes made by the caller alter the
	 * record.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		// Copying means later changes to the caller's array leave the record unchanged; a null
		// array fails when its length is read.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public void setData(String dataStr) {
		// Both this conversion and toString use the platform default charset.
		this.setData(dataStr.getBytes());
	}

	public String toString() {
		String str = new String(data);
		return str;
	}
}
