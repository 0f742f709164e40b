/*
 * Carries one SNS publish request, which SNSClient.sendMessage(M) casts to this type before
 * publishing topicARN, message and subject, leaving the subject out when it is null.
 */
package com.cyvodex.messaging;

public class SNSMessage extends MessagingMessage {
	public static String IRIS_CLASS_NAME = "%External.Messaging.SNSMessage";
	
	public String topicARN;
	public String message;
	public String subject;

    public SNSMessage() {
    }

    public SNSMessage(String topicARN, String message, String subject) {
        this.topicARN = topicARN;
        this.message = message;
        this.subject = subject;
    }

	@Override
	public String getIRISClassName() {
		return IRIS_CLASS_NAME;
	}
}
