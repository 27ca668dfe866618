/*
 * StreamRecord subtype whose only constructor stores the bytes of the given string as its data.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class Version extends StreamRecord implements Serializable {

	public Version(String version) {
		super(version);
	}
}
