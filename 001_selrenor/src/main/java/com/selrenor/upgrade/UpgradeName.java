/*
 * Name header record; send can replace it with a caller-supplied file name.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeName extends StreamRecord implements Serializable {
	private static final long serialVersionUID = 2750173467839401000L;
	public UpgradeName (String name) {
		super (name);
	}
}
