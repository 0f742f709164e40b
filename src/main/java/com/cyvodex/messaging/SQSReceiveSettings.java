/*
 * Defaults for SQSClient receives: up to 10 messages, with a 1-second wait and visibility timeout.
 */
package com.cyvodex.messaging;

public class SQSReceiveSettings extends Settings {
	public int maxNumberOfMessages = 10;
	public int waitTimeSeconds = 1;
	public int visibilityTimeout = 1;
}
