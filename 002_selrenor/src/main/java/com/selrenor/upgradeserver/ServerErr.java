/*
 * Throwable carrying a message for server failures such as non-gzip data or tar errors.
 */
package com.selrenor.upgradeserver;

class ServerErr extends Throwable
{
	ServerErr(String message)
	{
		super(message);
	}
}
