/*
 * Stand-in for the host platform's inbound adapter base (not part of the library): the host sets
 * irisHandle and BusinessHost, then calls OnInit, OnTask and OnTearDown.
 */
package com.cyvodex.enslib.pex;

import com.cyvodex.jdbc.IRISObject;

public abstract class InboundAdapter {
	public IRISObject irisHandle;
	public BusinessHost BusinessHost;

	public abstract void OnInit() throws Exception;

	public abstract void OnTask() throws Exception;

	public abstract void OnTearDown() throws Exception;

	public void LOGINFO(String message) {
		System.err.println("INFO " + getClass().getSimpleName() + ": " + message);
	}
}
