package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * Class used to hold Upgrade Header Data
 *
 */
public class UpgradeName extends StreamRecord implements Serializable {

	public UpgradeName(String fw) {
		super(fw);
	}


}
