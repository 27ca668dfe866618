/*
 * StreamRecord subtype with no fields of its own beyond the inherited byte data.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeFinished extends StreamRecord implements Serializable {

	private static final long serialVersionUID = -440394834436670555L;

}
