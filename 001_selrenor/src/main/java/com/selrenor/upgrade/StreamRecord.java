/*
 * Serializable base for the header records. It holds a byte array, which is copied in either from
 * an array or from a string's bytes in the platform default charset, and toString decodes it back
 * the same way.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

@SuppressWarnings("unchecked")
public class StreamRecord implements Serializable {
	private static final long serialVersionUID = -3434554303254718408L;
	protected byte data[];
	StreamRecord () { }
	StreamRecord (byte data[]) {
		setData (data);
	}
	StreamRecord (String data) {
		setData (data);
	}
	public byte[] getData () {
		return data;
	}
	public void setData (byte data[]) {
		// Copying means later changes to the caller's array do not alter the record; a null
		// argument throws NullPointerException on data.length.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}
	public void setData (String data) {
		setData (data.getBytes());
	}
	public String toString () {
		// A record built with the no-argument constructor and never given data has a null array
		// here, so this throws NullPointerException.
		return new String (data);
	}
}
