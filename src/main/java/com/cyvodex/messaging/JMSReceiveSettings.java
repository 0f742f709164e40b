package com.cyvodex.messaging;

/** 
 * JMS settings for receive messages and JSON parsing
 */
public class JMSReceiveSettings extends Settings {

	/** Receive timeout in milliseconds. */
	public long receiveTimeout =  100;

	/**
	 * Durable subscription name, used only when receiving from a topic.
	 */
	public String subscriber;
}
