/*
 * Holds two receive flags, autoAck and ackMultiple, both explicitly false.
 */
package com.cyvodex.messaging;

public class RabbitMQReceiveSettings extends Settings {
	public boolean autoAck = false;
	public boolean ackMultiple = false;
}
