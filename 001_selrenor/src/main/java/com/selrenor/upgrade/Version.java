/*
 * Version header record, the first object createFile writes and the first one send and readHeaders
 * read.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class Version extends StreamRecord implements Serializable {
	private static final long serialVersionUID = 3454847006205050045L;
	public Version (String version) {
		super (version);
	}
}
