/*
 * Throwable carrying a message for rejected packages, thrown on a wrong magic number or signature.
 */
package com.selrenor.upgradeserver;

class StatusErr extends Throwable
{
	StatusErr(String message)
	{
		super(message);
	}
};
