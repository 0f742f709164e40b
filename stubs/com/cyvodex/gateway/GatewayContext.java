/*
 * Stand-in for the host platform's gateway context (not part of the library): hands the adapters
 * and clients the one stand-in host connection of this JVM.
 */
package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;

public class GatewayContext {
	private static final IRIS IRIS = new IRIS();

	public static IRIS getIRIS() {
		return IRIS;
	}
}
