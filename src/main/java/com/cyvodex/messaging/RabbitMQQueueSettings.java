/*
 * Holds three boolean queue flags, each false unless set otherwise.
 */
package com.cyvodex.messaging;

public class RabbitMQQueueSettings extends Settings {
	public boolean durable;
	public boolean exclusive;
	public boolean autoDelete;
}
