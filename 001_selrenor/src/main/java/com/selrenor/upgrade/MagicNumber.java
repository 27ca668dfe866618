/*
 * StreamRecord subtype that adds no fields or behaviour of its own.
 */
package com.selrenor.upgrade;

public class MagicNumber extends StreamRecord {
	private static final long serialVersionUID = -8940456639865453325L;
}
