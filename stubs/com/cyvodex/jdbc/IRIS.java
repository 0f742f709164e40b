/*
 * Stand-in for the host platform's connection (not part of the library): creates host objects by
 * class name and keeps the credentials that the caller registered by name.
 */
package com.cyvodex.jdbc;

import java.util.HashMap;
import java.util.Map;

public class IRIS {
	/** The stream properties of the host's message classes; %New gives each an empty stream. */
	private static final Map<String, String> STREAM_PROPERTIES = Map.of(
			"%External.Messaging.KafkaMessage", "binaryValue",
			"%External.Messaging.RabbitMQMessage", "encodedContent");

	private final Map<String, IRISList> credentials = new HashMap<>();

	public Object classMethodObject(String className, String methodName, Object... args) {
		if (!"%New".equals(methodName)) {
			throw new IllegalArgumentException("Unknown class method " + className + "." + methodName);
		}
		IRISObject o = new IRISObject(className);
		String stream = STREAM_PROPERTIES.get(className);
		if (stream != null) {
			o.set(stream, new IRISObject("%Stream.GlobalBinary"));
		}
		return o;
	}

	/** Registers a username and password under a credentials name, as the host's settings do. */
	public void setCredentials(String name, String username, String password) {
		credentials.put(name, new IRISList(username, password));
	}

	IRISList getCredentials(String name) {
		IRISList list = credentials.get(name);
		if (list == null) {
			throw new IllegalArgumentException("No credentials named " + name);
		}
		return list;
	}
}
