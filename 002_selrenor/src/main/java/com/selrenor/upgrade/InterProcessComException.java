package com.selrenor.upgrade;

/**
 * Class used to encapsulate exceptions thrown by InterProcessCom
 *
 */
public class InterProcessComException extends Exception {
	private final String CVS_INFO_STR = "$Id: InterProcessComException.java,v 1.2 2005/04/05 15:42:54 devuser Exp $";
	public InterProcessComException() {
		super();
	}


	/**
	 * Creates an InterProcessComException
	 *
	 */
	public InterProcessComException(String message) {
		super(message);
	}
}
