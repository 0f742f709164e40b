package com.cyvodex.messaging;

import com.cyvodex.jdbc.IRISObject;

import java.util.List;

/**
 * This interface represents the superclass of a specific messaging client class.
 * 
 */
public interface MessagingClient {
  /**
   * Send message to the queue.
   * 
   * @param message Instance of a <code>MessagingMessage<code> implementation passed in as an
   *        <code>IRISObject<code>. The type will be one of the classes implementing the interface.
   * @throws Exception
   */
  public void sendMessage(IRISObject message) throws Exception;

  /**
   * Receive an <code>IRISList<code> of <code>MessagingMessage<code> objects from a queue.
   * 
   * @param queueName
   * @param parameters Settings in JSON format. Defaults of each client implementation will apply if
   *        <code>null<code>.
   * @return IRISList of <code>MessagingMessage<code> objects
   * @throws Exception
   */
  public IRISObject receiveMessage(String queueName, String parameters) throws Exception;

  /**
   * Creates a topic/queue according to the settings passed.
   * 
   * @param queueName
   * @param queueSettings Settings in JSON format corresponding to the appropriate topic/queue
   *        implementation
   * @throws Exception
   */
  public void createQueueOrTopic(String queueName, String queueSettings) throws Exception;

  /**
   * Deletes a topic/queue from the server with the given name.
   * 
   * @param queueName
   * @throws Exception
   */
  public void deleteQueueOrTopic(String queueName) throws Exception;

  /**
   * Close a client's connection.
   * 
   * @throws Exception
   */
  public void close() throws Exception;

  /**
   * Send a subclass of <code>MessagingMessage<code> to the queue.
   * 
   * @param message The subclass
   * @throws Exception
   */
  public <M extends MessagingMessage> void sendMessage(M message) throws Exception;

  /**
   * Receive a list of <code>MessagingMessage</code> objects from a queue.
   * 
   * @param queueName
   * @param parameters Settings in JSON format. Defaults of each client implementation will apply if
   *        <code>null<code>.
   * @return List of <code>MessagingMessage<code> objects
   * @throws Exception
   */
  public <M extends MessagingMessage> List<M> receiveMessageList(String queueName,
      String parameters) throws Exception;

  /**
   * Instantiates and returns a <code>MessagingClient<code> object based on the subclass of
   * <code>Settings<code> passed in. Example subclasses include <code>JMSSettings<code>,
   * <code>RabbitMQSettings<code>, and <code>KafkaSettings<code>.
   * 
   * @param settings Settings for a specific messaging client implementation
   * @throws Exception
   */
  public static MessagingClient createClient(Settings settings) throws Exception {
    // Settings of any other type leave client null, so callers get null rather than an exception.
    MessagingClient client = null;

    // The checks run in this order, so a settings object matching more than one type gets the
    // first matching client.
    if (settings instanceof JMSSettings) {
      // JMS
      client = new JMSClient((JMSSettings) settings);
    } else if (settings instanceof KafkaSettings) {
      // Kafka
      client = new KafkaClient((KafkaSettings) settings);
    } else if (settings instanceof RabbitMQSettings) {
      // RabbitMQ
      client = new RabbitMQClient((RabbitMQSettings) settings);
    } else if (settings instanceof SNSSettings) {
      // SNS
      client = new SNSClient((SNSSettings) settings);
    } else if (settings instanceof SQSSettings) {
      // SQS
      client = new SQSClient((SQSSettings) settings);
    }

    return (client);
  }
}
