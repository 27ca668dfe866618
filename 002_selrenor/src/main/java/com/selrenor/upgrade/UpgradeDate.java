/*
 * Serializable StreamRecord subtype that adds no fields, constructors or behavior of its own.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class UpgradeDate extends StreamRecord implements Serializable {
}
