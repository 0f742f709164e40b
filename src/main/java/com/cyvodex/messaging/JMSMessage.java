/*
 * Holds one JMS message for transfer to and from the host class named by IRIS_CLASS_NAME, keeping
 * byte bodies as Base64 text.
 */
package com.cyvodex.messaging;

import java.util.ArrayList;
import java.util.Base64;

/** 
 * JMS message
 */
public class JMSMessage extends MessagingMessage {

    public static String IRIS_CLASS_NAME = "%External.Messaging.JMSMessage";

    public String destination;
    /**
     * JMSClient sends only "Text" or "Bytes" and sets "Unknown" on received messages of other
     * kinds.
     */
    public String type;
    public String textBody;
    /**
     * Callers go through the accessors, which encode on set and decode on get; null stays null
     * both ways.
     */
    private String bytesBody;
    public ArrayList<JMSMessageProperty> properties;
    public String messageID;
    public String correlationID;
 
	public byte[] getBytesBody() {
        return (bytesBody == null) ? null : Base64.getDecoder().decode(this.bytesBody);
    }

	public void setBytesBody(byte[] body) {
		this.bytesBody = (body == null) ? null : Base64.getEncoder().encodeToString(body);
    }

    public String getIRISClassName() {
        return IRIS_CLASS_NAME;
    }
}
