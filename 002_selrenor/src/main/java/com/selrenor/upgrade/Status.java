package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * Status record sent back over the socket, with a flag that marks an error
 *
 */
public class Status extends StreamRecord implements Serializable {

	protected boolean error = false;

	public Status() {
	}

	public Status(String s) {
		super(s);
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
