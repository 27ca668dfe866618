/*
 * Header record holding signature bytes, which createFile fills from SignatureData.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

public class Signature extends StreamRecord implements Serializable{
	private static final long serialVersionUID = -6204461869704539529L;
}
