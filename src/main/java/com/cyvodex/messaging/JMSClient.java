package com.cyvodex.messaging;

import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

/** 
 * Client for sending and receiving messages from JMS queues and topics.
 */
public class JMSClient implements MessagingClient {

    private InitialContext jmsContext = null;

    private ConnectionFactory jmsFactory = null;

    private Connection jmsConnection = null;

    private Session jmsSession = null;

    /** 
     * Constructor.
     * 
     * @param  settingsJson  Connection settings as JSON.
     * 
     * @throws Exception
     */
    public JMSClient(String settingsJson) throws Exception { 
        this(Settings.fromJson(settingsJson, JMSSettings.class)); 
    }

    /** 
     * Constructor.
     * 
     * @param  connectionSpec  Connection spec.
     * 
     * @throws Exception
     */
    public JMSClient(JMSSettings connectionSpec) throws Exception { 
        // Username and password are added only when set, because Hashtable rejects null values.
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, connectionSpec.initialContextFactoryName);
        properties.put(Context.PROVIDER_URL, connectionSpec.url);
        if (connectionSpec.username != null) {
            properties.put(Context.SECURITY_PRINCIPAL, connectionSpec.username);
        }
        if (connectionSpec.password != null) {
            properties.put(Context.SECURITY_CREDENTIALS, connectionSpec.password);
        }
        this.jmsContext = new InitialContext(properties);
        this.jmsFactory = (ConnectionFactory) this.jmsContext.lookup(connectionSpec.connectionFactoryName);
        // The same credentials are passed to createConnection, including null ones.
        this.jmsConnection = this.jmsFactory.createConnection(connectionSpec.username, connectionSpec.password);
        // JMS requires the client ID to be set right after the connection is created, before any
        // other use of the connection.
        if (connectionSpec.clientID != null) {
            this.jmsConnection.setClientID(connectionSpec.clientID);
        }
        // This is a non-transacted, auto-acknowledge session that every send and receive of this
        // client shares. A JMS session is single-threaded, so calls on one client must not run
        // concurrently.
        this.jmsSession = this.jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** 
     *  Send an %External.Messaging.JMSMessage instance to a JMS queue or topic.
     * 
     * @param  message  JMSMessage to send.
     */
    public void sendMessage(IRISObject message) throws Exception {
        JMSMessage msg = MessagingMessage.fromIRISObject(message, JMSMessage.class);
        this.sendMessage(msg);
    }

    /** 
     * Receive %External.Messaging.JMSMessage instances from a JMS queue or topic.
     * 
     * @param  queueOrTopicName  Name of the JMS queue or topic to receive from.
     * @param  subscriber        JSON receive settings, which may name a topic subscriber.
     */
    public IRISObject receiveMessage(String queueOrTopicName, String subscriber) throws Exception {
        // The result is an IRIS %Library.ListOfObjects, which is empty when nothing arrives within
        // the timeout.
        IRIS iris = GatewayContext.getIRIS();
        IRISObject messages = (IRISObject)iris.classMethodObject("%Library.ListOfObjects", "%New");
        List<JMSMessage> jmessages = this.receiveMessageList(queueOrTopicName, subscriber);
        Iterator<JMSMessage> iter = jmessages.iterator();
        while (iter.hasNext()) {
            JMSMessage jmsMessage = iter.next();
            IRISObject message = jmsMessage.toIRISObject();
            messages.invoke("Insert", message);
        }
        return messages;
    }

    /** 
     * Creating a queue or topic is not supported.
     * 
     * @param  queueOrTopicName      Name of the queue or topic to be created.
     * @param  queueOrTopicSettings  JSON settings for queue or topic creation.
     */
    public void createQueueOrTopic(String queueOrTopicName, String queueOrTopicSettings) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    /** 
     * Deleting a queue or topic is not supported.
     * 
     * @param  queueOrTopicName  Name of the queue or topic to be deleted
     */
     public void deleteQueueOrTopic(String queueOrTopicName) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
     }

    /** 
     * Close all connections
     */
    public void close() throws Exception {  
    	// The session is closed before the connection, and the connection before the JNDI context.
    	// The fields are then cleared, so a second close does nothing.
    	if (this.jmsSession != null) { this.jmsSession.close(); }
        if (this.jmsConnection != null) { this.jmsConnection.close(); }
        if (this.jmsContext != null) { this.jmsContext.close(); }
        this.jmsSession = null;
        this.jmsConnection = null;
        this.jmsFactory = null;
        this.jmsContext = null;
    }

    /** 
     * Creating a queue is not supported.
     * 
     * @param  queueName  Name of the queue to be created.
     */
    public void createQueue(String queueName) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /** 
     * Creating a topic is not supported.
     * 
     * @param  topicName  Name of the topic to be created.
     */
    public void createTopic(String topicName) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /** 
     * Send message to a queue or topic.
     * 
     * @param <M>      Message type
     * @param  message  The message to send.
     */
    public <M extends MessagingMessage> void sendMessage(M message) throws Exception {
        // The message must be a JMSMessage, or a ClassCastException is thrown.
        JMSMessage msg = (JMSMessage)message;

        String messageType = msg.type;
        javax.jms.Message jmsMessage;
        // The type must be exactly "Text" or "Bytes". A null type throws NullPointerException.
        if (messageType.equals("Text")) {
            jmsMessage = this.jmsSession.createTextMessage(msg.textBody);
        } else if (messageType.equals("Bytes")) {
            jmsMessage = this.jmsSession.createBytesMessage();
            ((BytesMessage)jmsMessage).writeBytes(msg.getBytesBody());
        } else {
            throw new RuntimeException("JMS messageType '" + messageType + "' not supported");
        }

        // Each property is set with the native type that getValue rebuilds from its stored text.
        if (msg.properties != null) {
            for (JMSMessageProperty p : msg.properties) {
                jmsMessage.setObjectProperty(p.key, p.getValue());
            }
        }
        // The destination is looked up by its JNDI name on every send, and a producer is created
        // and closed for each message.
        Destination destination = (Destination)this.jmsContext.lookup(msg.destination);
        MessageProducer jmsProducer = this.jmsSession.createProducer(destination);
        try {
            jmsProducer.send(jmsMessage);
        } finally {
            jmsProducer.close();
        }
    }

    /** 
     * Receive messages from the named queue or topic.
     * 
     * @param <M>                Message type
     * @param  queueOrTopicName  Name of the queue or topic to receive from.
     * @param  parameters        JSON parameters for message retrieval. 
     *                           Can contain topic subscriber information if the
     *                           message source is a topic.
     */
    public <M extends MessagingMessage> List<M> receiveMessageList(String queueOrTopicName, String parameters) throws Exception {
        MessageConsumer jmsConsumer = null;  
        
        JMSReceiveSettings settings = null;
        // Null or empty parameters fall back to the defaults: a 100 ms timeout and no subscriber.
        if (parameters != null && !parameters.isEmpty()) {
            settings = Settings.fromJson(parameters, JMSReceiveSettings.class);
        } else {
            settings = new JMSReceiveSettings();
        }
       
        Destination destination = (Destination)this.jmsContext.lookup(queueOrTopicName);
        // A durable subscription is used only for a topic with a subscriber name. A plain consumer
        // on a topic sees only messages published while it is open.
        if (destination instanceof Topic && settings.subscriber != null) {
            jmsConsumer = this.jmsSession.createDurableSubscriber((Topic)destination, settings.subscriber); 
        } else {
            jmsConsumer = this.jmsSession.createConsumer(destination);   
        }

        // Messages are not delivered until the connection is started.
        this.jmsConnection.start();
        ArrayList<JMSMessage> messages = new ArrayList<JMSMessage>();
        // The loop drains the destination until one receive waits receiveTimeout ms with nothing
        // arriving. A receiveTimeout of 0 makes receive block until a message arrives, so an empty
        // destination would never end the loop.
        try {
            while (true) {
                javax.jms.Message jmsMessage = jmsConsumer.receive(settings.receiveTimeout);
                if (jmsMessage == null) {
                    break;
                }
                JMSMessage message = new JMSMessage();
                message.destination = queueOrTopicName; 
                message.messageID = jmsMessage.getJMSMessageID();
                message.correlationID = jmsMessage.getJMSCorrelationID();
                if (jmsMessage instanceof TextMessage) {
                    message.textBody = ((TextMessage)jmsMessage).getText();
                    message.type = "Text";
                } else if (jmsMessage instanceof BytesMessage) {
                    BytesMessage byteMsg = (BytesMessage)jmsMessage;
                    byte[] data = new byte[(int)byteMsg.getBodyLength()];
                    byteMsg.readBytes(data);
                    message.setBytesBody(data);
                    message.type = "Bytes";
                } else {
                    // Other kinds of JMS message keep only their toString text, under type "Unknown".
                    message.textBody = jmsMessage.toString();
                    message.type = "Unknown";
                }
                Enumeration<?> e = jmsMessage.getPropertyNames();
                // properties stays null when the message has none, which matches the null check in
                // sendMessage.
                if (e != null && e.hasMoreElements()) {   
                    message.properties = new ArrayList<JMSMessageProperty>();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        JMSMessageProperty p = new JMSMessageProperty();
                        p.key = key;
                        p.setValue(jmsMessage.getObjectProperty(key));
                        message.properties.add(p);
                    }
                }
                messages.add(message);
                jmsMessage.acknowledge(); // remove from queue/topic
            }
        } finally {
            // Closed also when a receive or read throws, so a durable subscription is free again.
            jmsConsumer.close();
        }
        return (List<M>)messages;
    }
}
