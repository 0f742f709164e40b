/*
 * Carries one SQS message: sends read queue, body, groupID, deduplicationID and messageAttributes,
 * while receives fill queue, body, IDs and attributes.
 */
package com.cyvodex.messaging;

import java.util.ArrayList;

public class SQSMessage extends MessagingMessage {
	public static String IRIS_CLASS_NAME = "%External.Messaging.SQSMessage";

	public String queue;
	public String body;
	public String groupID;
	public String deduplicationID;
	public ArrayList<SQSMessageAttribute> messageAttributes;

	/**
	 * Set only by SQSClient.receiveMessageList; sendMessage ignores both.
	 */
	public String receiptHandle;
	public String messageID;

	@Override
	public String getIRISClassName() {
		return IRIS_CLASS_NAME;
	}
}
