/*
 * Stand-in for the host platform's outbound adapter base (not part of the library): the host sets
 * irisHandle, then calls OnInit, the adapter's own methods and OnTearDown.
 */
package com.cyvodex.enslib.pex;

import com.cyvodex.jdbc.IRISObject;

public abstract class OutboundAdapter {
	public IRISObject irisHandle;

	public abstract void OnInit() throws Exception;

	public abstract void OnTearDown() throws Exception;

	public void LOGINFO(String message) {
		System.err.println("INFO " + getClass().getSimpleName() + ": " + message);
	}
}
