/*
 * Stand-in for the host platform's business host (not part of the library): the host component
 * that an inbound adapter hands each received message to.
 */
package com.cyvodex.enslib.pex;

public interface BusinessHost {
	Object ProcessInput(Object input) throws Exception;
}
