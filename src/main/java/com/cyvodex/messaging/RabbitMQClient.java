package com.cyvodex.messaging;

import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Represents a Java client for use with a messaging server. Initializes a connection to a RabbitMQ
 * server.
 * 
 */
public class RabbitMQClient implements MessagingClient {

  private ConnectionFactory factory = new ConnectionFactory();
  private Connection connection;
  private Channel channel;

  /**
   * Splits on commas not preceded by an odd number of backslashes. For example, a\,b,c gives "a,b"
   * and "c", and a\\,b gives "a\" and "b" once escapes are removed.
   */
  private ArrayList<String> separateKeys(String keyString) {
    ArrayList<String> list = new ArrayList<String>();
    if (keyString == null || keyString == "") {
      // A null input yields one empty binding key, so bindQueue still makes one binding.
      list.add("");
      return list;
    }

    int lastInd = 0;
    int currInd = keyString.indexOf(",", lastInd);
    String currStrFull = "";
    String currStrSub;

    while (currInd >= 0) {
      boolean escaped = false;
      // Counts the run of backslashes right before the comma. An odd count means the comma is
      // escaped; an even count means the backslashes escape each other.
      int i = currInd - 1;
      while (i >= 0 && keyString.charAt(i) == '\\') {
        escaped = !escaped;
        i--;
      }

      if (escaped) {
        // An escaped comma stays in the key with its backslash, and the key keeps growing until an
        // unescaped comma ends it.
        currStrFull = currStrFull + keyString.substring(lastInd, currInd + 1);
      } else {
        currStrSub = keyString.substring(lastInd, currInd);
        currStrFull = currStrFull + currStrSub;
        list.add(currStrFull);
        currStrFull = "";
      }

      lastInd = currInd + 1;
      currInd = keyString.indexOf(",", lastInd);
    }

    // Text after the last comma is always added, so "a," gives "a" and "", and input without
    // commas gives one key.
    currStrSub = keyString.substring(lastInd, keyString.length());
    currStrFull = currStrFull + currStrSub;
    list.add(currStrFull);

    // Remove escape characters
    for (int i = 0; i < list.size(); i++) {
      String curr = list.get(i);
      // Escapes are undone per key: "\," becomes "," and "\\" becomes "\".
      curr = curr.replaceAll("\\\\,", ",");
      curr = curr.replaceAll("\\\\\\\\", "\\\\");
      list.set(i, curr);
    }

    return list;
  }

  /**
   * Instantiate a <code>RabbitMQClient</code> with a <code>RabbitMQSettings</code> JSON string.
   * Establishes a connection to the RabbitMQ server.
   * 
   * @throws Exception
   */
  public RabbitMQClient(String settingsJson) throws Exception {
    this(Settings.fromJson(settingsJson, RabbitMQSettings.class));
  }

  /**
   * Instantiate a <code>RabbitMQClient</code> with a <code>RabbitMQSettings</code> object.
   * Establishes a connection to the RabbitMQ server.
   * 
   * @throws Exception
   */
  public RabbitMQClient(RabbitMQSettings parameters) throws Exception {
    // Access parameters
    this.factory.setHost(parameters.host);
    this.factory.setPort(parameters.port);
    this.factory.setVirtualHost(parameters.virtualHost);
    this.factory.setUsername(parameters.username);
    this.factory.setPassword(parameters.password);

    // Handle SSL options
    if (parameters.enableSSL) {
      // Get key and passphrase (uses PKCS12 keystore)
      String keyPassword = (parameters.keyPassword == null) ? "" : parameters.keyPassword;
      // A missing key password acts as an empty passphrase, both for opening the PKCS12 file and
      // for its keys.
      char[] keyPassphrase = keyPassword.toCharArray();
      // The client key comes from a PKCS12 file, and trusted certificates come from the JKS file
      // read below.
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new FileInputStream(parameters.clientKeyFile), keyPassphrase);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(ks, keyPassphrase);

      // Get trust keys
      String keyStorePassword =
          (parameters.keyStorePassword == null) ? "" : parameters.keyStorePassword;
      char[] keyStorePassphrase = keyStorePassword.toCharArray();
      // keyStoreFile is read as the JKS trust store, so it must hold the trusted certificates.
      KeyStore tks = KeyStore.getInstance("JKS");
      tks.load(new FileInputStream(parameters.keyStoreFile), keyStorePassphrase);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(tks);

      // Instantiate with appropriate TLS Version
      SSLContext c = SSLContext.getInstance(parameters.tlsVersion);
      // Passing null for the random source makes SSLContext use its default SecureRandom.
      // tlsVersion goes straight to SSLContext.getInstance, e.g. "TLSv1.2", and an unknown name
      // throws NoSuchAlgorithmException.
      c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

      // Set context
      this.factory.useSslProtocol(c);

      // Allow for host name verification
      if (parameters.enableHostnameVerification) {
        // Hostname verification stays off unless enableHostnameVerification is set.
        this.factory.enableHostnameVerification();
      }
    }

    // Create new instance connection with server
    this.connection = this.factory.newConnection();
    // A single channel is opened here, and every later call on this client uses it.
    this.channel = this.connection.createChannel();
  }

  /**
   * Sends a <code>RabbitMQMessage</code> to the RabbitMQ server.
   * 
   * @param message Message to be sent, as an instance of <code>RabbitMQMessage</code> class.
   * @throws Exception
   */
  @Override
  public void sendMessage(IRISObject message) throws Exception {
    RabbitMQMessage msg = MessagingMessage.fromIRISObject(message, RabbitMQMessage.class);

    sendMessage(msg);
  }

  /**
   * Receives all the messages from the server and places them into an <code>IRISList</code>.
   * 
   * @return <code>IRISList</code> of messages
   * @throws Exception
   */
  @Override
  public IRISObject receiveMessage(String queueName, String parameters) throws Exception {
    IRIS iris = GatewayContext.getIRIS();

    IRISObject messages = (IRISObject) iris.classMethodObject("%Library.ListOfObjects", "%New");

    List<RabbitMQMessage> rabbitMessages = receiveMessageList(queueName, parameters);

    for (RabbitMQMessage m : rabbitMessages) {
      IRISObject message = m.toIRISObject();

      messages.invoke("Insert", message);
    }

    return messages;
  }

  /**
   * Creates a queue that the client can use.
   * 
   * @param queueName Name of the queue, as a <code>String</code>.
   * @param queueSettings Settings corresponding to the queue, as instance of the appropriate
   *        <code>Settings</code> class. <code>null</code> will trigger default settings.
   * @throws Exception
   */
  @Override
  public void createQueueOrTopic(String queueName, String queueSettings) throws Exception {
    RabbitMQQueueSettings settings;

    // Use null parameters/settings to pass default options to RabbitMQ
    if (queueSettings == null) {
      settings = new RabbitMQQueueSettings();
    } else {
      settings = Settings.fromJson(queueSettings, RabbitMQQueueSettings.class);
    }

    createQueue(queueName, settings.durable, settings.exclusive, settings.autoDelete);
  }

  /**
   * Deletes a queue from the server.
   * 
   * @param queueName Name of the queue to be deleted, as a <code>String</code>.
   * @throws Exception
   */
  @Override
  public void deleteQueueOrTopic(String queueName) throws Exception {
    deleteQueue(queueName);
  }

  /**
   * Closes the client's connection.
   * 
   * @throws Exception
   */
  @Override
  public void close() throws Exception {
    // The channel is closed before its connection, and each step is skipped if that one is already
    // closed.
    if (this.channel != null && this.channel.isOpen()) {
      this.channel.close();
    }

    if (this.connection != null && this.connection.isOpen()) {
      this.connection.close();
    }
  }

  /**
   * Sends a message to the exchange on the server.
   * 
   * @param message Subclass of <code>MessagingMessage<code>
   * @throws IOException
   */
  @Override
  public <M extends MessagingMessage> void sendMessage(M message) throws IOException {
    RabbitMQMessage msg = (RabbitMQMessage) message;

    // A null exchange becomes "", the default exchange, which routes by queue name, so routingKey
    // must then name the target queue.
    String exchange = (msg.exchange == null) ? "" : msg.exchange;
    String routingKey = (msg.routingKey == null) ? "" : msg.routingKey;

    // Headers are copied into a HashMap<String, Object> because the AMQP builder takes Object
    // values; null headers stay null.
    AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
      .contentType(msg.contentType)
      .contentEncoding(msg.contentEncoding)
      .headers((msg.headers == null) ? null : new HashMap<String, Object>(msg.headers))
      .deliveryMode(msg.deliveryMode)
      .priority(msg.priority)
      .correlationId(msg.correlationId)
      .replyTo(msg.replyTo)
      .expiration(msg.expiration)
      .messageId(msg.messageId)
      .timestamp(msg.timestamp)
      .type(msg.type)
      .userId(msg.userId)
      .appId(msg.appId)
      .clusterId(msg.clusterId)
      .build();

    this.channel.basicPublish(exchange, routingKey, props, msg.getContent());
  }

  /**
   * Receive a list of <code>RabbitMQMessage</code> objects and returns them as a
   * <code>ArrayList</code>.
   * 
   * @param queueName Name of the queue
   * @param parameters <code>RabbitMQReceiveSettings<code> as a JSON
   */
  @SuppressWarnings("unchecked")
  @Override
  public <M extends MessagingMessage> List<M> receiveMessageList(String queueName,
      String parameters) throws IOException {
    // The loop ends when basicGet returns null or messageCount reports the queue empty, so it
    // drains what is there now and never waits for new messages.
    boolean moreMessages = true;
    List<RabbitMQMessage> messages = new ArrayList<RabbitMQMessage>();
    RabbitMQReceiveSettings settings;

    // Receive settings based on the provided parameters
    if ((parameters != null) && !parameters.isEmpty()) {
      settings = Settings.fromJson(parameters, RabbitMQReceiveSettings.class);
    } else {
      settings = new RabbitMQReceiveSettings();
    }

    // While there are still messages on the queue
    while (moreMessages) {
      // Get response for the next message
      GetResponse response = this.channel.basicGet(queueName, settings.autoAck);

      // Break from loop if response could not be found
      if (response == null) {
        break;
      }

      // acknowledge the messages, unless the server already did with autoAck
      if (!settings.autoAck) {
        this.channel.basicAck(response.getEnvelope().getDeliveryTag(), settings.ackMultiple);
      }

      // Create new RabbitMQMessage!
      RabbitMQMessage message = new RabbitMQMessage();

      // Get the body
      message.setEncodedContent(response.getBody());

      // Get the routing key from the envelope
      message.routingKey = response.getEnvelope().getRoutingKey();

      // Get the BasicProperties
      AMQP.BasicProperties props = response.getProps();

      // Parse these properties
      message.contentType = props.getContentType();
      message.contentEncoding = props.getContentEncoding();

      Map<String, Object> headers = props.getHeaders();
      if (headers != null) {
        message.headers = new HashMap<String, String>();

        for (String key : headers.keySet()) {
          // Header values are kept only as their toString form, so numbers and nested tables come
          // back as text.
          message.headers.put(key, headers.get(key).toString());
        }
      }

      message.deliveryMode = props.getDeliveryMode();
      message.priority = props.getPriority();
      message.correlationId = props.getCorrelationId();
      message.replyTo = props.getReplyTo();
      message.expiration = props.getExpiration();
      message.messageId = props.getMessageId();
      message.timestamp = props.getTimestamp();
      message.type = props.getType();
      message.userId = props.getUserId();
      message.appId = props.getAppId();
      message.clusterId = props.getClusterId();

      // Store in the ArrayList
      messages.add(message);

      // Stop the loop from running if there are no messages
      moreMessages = (this.channel.messageCount(queueName) > 0);
    }

    // The double cast drops the element type, so callers must expect RabbitMQMessage elements.
    return ((List<M>) (List<?>) messages);
  }

  /**
   * Creates a new exchange on the server.
   * 
   * @param exchangeName Name of the exchange, as a <code>String</code>.
   * @param exchangeType Type of the exchange, as a <code>String</code>.
   * @param durable Whether the the exchange is durable or not, as a <code>boolean</code>
   * @param autoDelete Whether the exchange should be deleted after use or not, as a
   *        <code>boolean</code>.
   * @throws IOException
   */
  public void createExchange(String exchangeName, String exchangeType, boolean durable,
      boolean autoDelete) throws IOException {
    // Options currently being passed in are: durable and autoDelete
    this.channel.exchangeDeclare(exchangeName, exchangeType, durable, autoDelete, null);
  }

  /**
   * Deletes an exchange from the server.
   * 
   * @param exchangeName Name of the exchange as a <code>String</code>.
   * @throws IOException
   */
  public void deleteExchange(String exchangeName) throws IOException {
    this.channel.exchangeDelete(exchangeName);
  }

  /**
   * Creates a new queue on the server.
   * 
   * @param queueName Name of the queue to be created, as a <code>String</code>.
   * @param durable Whether the queue should be durable or not, as a <code>boolean</code>.
   * @param exclusive Whether the queue is exclusive to the client or not, as a <code>boolean</code>.
   * @param autoDelete Whether the queue should be automatically deleted when the client is finished
   *        with the queue or not, as a <code>boolean</code>.
   * @throws IOException
   */
  public void createQueue(String queueName, boolean durable, boolean exclusive, boolean autoDelete)
      throws IOException {
    // No extra queue arguments are passed
    this.channel.queueDeclare(queueName, durable, exclusive, autoDelete, null);
  }

  /**
   * Deletes a queue from the server.
   * 
   * @param queueName Name of the queue as a <code>String</code>
   * @throws IOException
   */
  public void deleteQueue(String queueName) throws IOException {
    this.channel.queueDelete(queueName);
  }

  /**
   * Binds the queue to an exchange on the server.
   * 
   * @param queueName Name of the queue to be bound, <code>String</code>.
   * @param exchangeName Name of the exchange to be bound, <code>String</code>.
   * @param bindingKeys Keys to bind the queue and exchange, <code>String</code>. Comma delimited.
   * @throws IOException
   */
  public void bindQueue(String queueName, String exchangeName, String bindingKeys)
      throws IOException {
    // Each key from the comma-separated list becomes its own binding; separateKeys describes the
    // escaping.
    ArrayList<String> keys = separateKeys(bindingKeys);
    for (int i = 0; i < keys.size(); i++) {
      this.channel.queueBind(queueName, exchangeName, keys.get(i));
    }
  }
}
