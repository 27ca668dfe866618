/*
 * StreamRecord subtype that adds no fields, constructors or behavior of its own.
 */
package com.selrenor.upgrade;

public class MagicNumber extends StreamRecord {
}
