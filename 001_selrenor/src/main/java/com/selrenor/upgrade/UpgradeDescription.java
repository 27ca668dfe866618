/*
 * Description header record whose bytes are the given string encoded in the default charset.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeDescription extends StreamRecord implements Serializable {
	private static final long serialVersionUID = -3467134334411066178L;
	public UpgradeDescription (String description) {
		super (description);
	}
}
