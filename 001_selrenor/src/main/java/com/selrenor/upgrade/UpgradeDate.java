/*
 * Date header record; createFile stores the fixed text "??/??/????" in it.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeDate extends StreamRecord implements Serializable {
	private static final long serialVersionUID = -4041595677176396205L;

}
