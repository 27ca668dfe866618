/*
 * Throwable carrying a message, thrown by run when the installer exits nonzero.
 */
package com.selrenor.upgradeserver;

class ScriptErr extends Throwable
{
	ScriptErr(String message)
	{
		super(message);
	}
};
