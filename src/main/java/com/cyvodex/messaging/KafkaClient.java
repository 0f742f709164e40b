package com.cyvodex.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Simple Wrapper for Java KafkaProducer and KafkaConsumer classes.
 */
public class KafkaClient implements MessagingClient {

  /**
   * The default value serializer: a String value is written as UTF-8 text, as StringSerializer
   * does, and a byte[] value as it is, so both value and binaryValue can be sent.
   */
  public static class ValueSerializer implements Serializer<Object> {
    @Override
    public byte[] serialize(String topic, Object data) {
      return (data instanceof String)
          ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data;
    }
  }

  /**
   * The consumer, producer and admin client are each built once in the constructor. Only the
   * matching update method replaces one, and it closes the old instance first.
   */
  private Consumer<Object, Object> consumer;
  private Producer<Object, Object> producer;
  private AdminClient admin;

  private KafkaSettings basicSettings;

  /**
   * Nothing is added unless both username and password are set; otherwise only the security
   * settings in the passed JSON apply. Each SSL entry is copied only when non-null, so a missing
   * field leaves any JSON value for that key in place.
   */
  private void setCredentials(Properties props) {
    if ((basicSettings.username != null) && (basicSettings.password != null)) {
      if (basicSettings.securityprotocol != null) {
        props.put("security.protocol", basicSettings.securityprotocol);
      }

      if (basicSettings.saslmechanism != null) {
        props.put("sasl.mechanism", basicSettings.saslmechanism);
      }

      // The JAAS entry always names the PLAIN login module, whatever saslmechanism holds. Username
      // and password are placed between double quotes exactly as given.
      props.put("sasl.jaas.config", PlainLoginModule.class.getName() + " required "
          + "username=\"" + basicSettings.username + "\" "
          + "password=\"" + basicSettings.password + "\";");

      if (basicSettings.truststorelocation != null) {
        props.put("ssl.truststore.location", basicSettings.truststorelocation);
      }

      if (basicSettings.truststorepassword != null) {
        props.put("ssl.truststore.password", basicSettings.truststorepassword);
      }

      if (basicSettings.keystorelocation != null) {
        props.put("ssl.keystore.location", basicSettings.keystorelocation);
      }

      if (basicSettings.keystorepassword != null) {
        props.put("ssl.keystore.password", basicSettings.keystorepassword);
      }

      if (basicSettings.keypassword != null) {
        props.put("ssl.key.password", basicSettings.keypassword);
      }
    }
  }

  /**
   * The order of steps matters. JSON settings load first, and the basic settings then overwrite
   * bootstrap.servers, group.id and client.id when non-null. The deserializer and offset defaults
   * fill only keys still missing, so JSON can change the deserializers but not the servers.
   */
  private Consumer<Object, Object> createConsumer(String settings) throws SecurityException {
    // Class names given as strings, such as the deserializers below, are then looked up through
    // the loader that loaded this class.
    Thread.currentThread().setContextClassLoader(null);
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

    Properties props = new Properties();

    if ((settings != null) && !settings.isEmpty()) {
      // Every JSON value is read with getAsString, so numbers and booleans become text, e.g.
      // {"max.poll.records": 50} gives "50". A nested object makes getAsString throw.
      JsonObject json = new Gson().fromJson(settings, JsonObject.class);
      for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
        props.put(entry.getKey(), entry.getValue().getAsString());
      }
    }

    if (basicSettings.servers != null) {
      props.put("bootstrap.servers", basicSettings.servers);
    }
    if (basicSettings.groupId != null) {
      props.put("group.id", basicSettings.groupId);
    }
    if (basicSettings.clientId != null) {
      props.put("client.id", basicSettings.clientId);
    }

    setCredentials(props);

    if (!props.containsKey("key.deserializer")) {
      props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    }
    if (!props.containsKey("value.deserializer")) {
      props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    }
    if (!props.containsKey("auto.offset.reset")) {
      // When the group has no committed offset, reading starts at the oldest retained record
      // instead of only new ones.
      props.put("auto.offset.reset", "earliest");
    }

    return (new KafkaConsumer<Object, Object>(props));
  }

  /**
   * Same order as createConsumer: JSON first, then servers and client.id, then serializer defaults
   * only where the JSON gave none.
   */
  private Producer<Object, Object> createProducer(String settings) throws SecurityException {
    Thread.currentThread().setContextClassLoader(null);
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

    Properties props = new Properties();

    if ((settings != null) && !settings.isEmpty()) {
      JsonObject json = new Gson().fromJson(settings, JsonObject.class);
      for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
        props.put(entry.getKey(), entry.getValue().getAsString());
      }
    }

    if (basicSettings.servers != null) {
      props.put("bootstrap.servers", basicSettings.servers);
    }
    if (basicSettings.clientId != null) {
      props.put("client.id", basicSettings.clientId);
    }

    setCredentials(props);

    if (!props.containsKey("key.serializer")) {
      props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    }

    if (!props.containsKey("value.serializer")) {
      props.put("value.serializer", ValueSerializer.class.getName());
    }

    return (new KafkaProducer<Object, Object>(props));
  }

  private AdminClient createAdmin(String settings) throws SecurityException {
    Thread.currentThread().setContextClassLoader(null);
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

    Properties props = new Properties();

    if ((settings != null) && !settings.isEmpty()) {
      JsonObject json = new Gson().fromJson(settings, JsonObject.class);
      for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
        props.put(entry.getKey(), entry.getValue().getAsString());
      }
    }

    // This is written even when servers is null, and it overrides any bootstrap.servers from the
    // JSON. Properties rejects null values, so a null servers throws NullPointerException here.
    props.put("bootstrap.servers", basicSettings.servers);

    setCredentials(props);

    return (AdminClient.create(props));
  }

  /**
   * Simple Wrapper for Java KafkaProducer and KafkaConsumer classes.
   * 
   * @param settingsJson <code>KafkaSettings</code> fields in the form of a JSON object.
   * @throws SecurityException
   */
  public KafkaClient(String settingsJson) throws SecurityException {
    this(Settings.fromJson(settingsJson, KafkaSettings.class));
  }

  /**
   * Simple Wrapper for Java KafkaProducer and KafkaConsumer classes.
   * 
   * @param settings <code>KafkaSettings</code> fields.
   * @throws SecurityException
   */
  public KafkaClient(KafkaSettings settings) throws SecurityException {
    // A missing group id gets a random one from 0 to 99999, e.g. "consumer-group-4217", and the
    // passed settings object itself is changed. Each client then usually has its own group, so
    // with auto.offset.reset=earliest it reads the topic from the start.
    if (settings.groupId == null) {
      Random r = new Random();
      settings.groupId = "consumer-group-" + String.valueOf(r.nextInt(100000));
    }

    basicSettings = settings;

    // All three clients start with no JSON overrides; the update methods apply extra settings.
    consumer = createConsumer(null);
    producer = createProducer(null);
    admin = createAdmin(null);
  }

  /**
   * Send message to Kafka topic.
   * 
   * @param message Instantiation of <code>KafkaMessage</code>.
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws IOException
   */
  @Override
  public void sendMessage(IRISObject message)
      throws InterruptedException, ExecutionException, IOException {
    KafkaMessage msg = MessagingMessage.fromIRISObject(message, KafkaMessage.class);

    sendMessage(msg);
  }

  /**
   * Receive an IRISList of KafkaMessages from the topic.
   * 
   * @param topicName
   * @param parameters Instantiation of <code>KafkaReceiveSettings</code>.
   * @return IRISList of KafkaMessages
   */
  @Override
  public IRISObject receiveMessage(String topicName, String parameters) throws IOException {
    IRIS iris = GatewayContext.getIRIS();

    IRISObject messages = (IRISObject) iris.classMethodObject("%Library.ListOfObjects", "%New");

    List<KafkaMessage> kmessages = receiveMessageList(topicName, parameters);

    for (KafkaMessage k : kmessages) {
      IRISObject message = k.toIRISObject();

      messages.invoke("Insert", message);
    }

    consumer.subscribe(Arrays.asList(topicName));

    return (messages);
  }

  /**
   * Option for creating the topic.
   * 
   * @param topicName
   * @param topicSettings Instantiation of <code>KafkaTopicSettings</code> in the form of a JSON
   *     object or <code>null</code> to use default values.
   * @throws Exception
   */
  @Override
  public void createQueueOrTopic(String topicName, String topicSettings) throws Exception {
    KafkaTopicSettings settings;

    if (topicSettings == null) {
      settings = new KafkaTopicSettings();
    } else {
      settings = Settings.fromJson(topicSettings, KafkaTopicSettings.class);
    }

    createTopic(topicName, settings.numberOfPartitions, settings.replicationFactor);
  }

  /**
   * Option for deleting the topic.
   * 
   * @param topicName
   * @throws Exception
   */
  @Override
  public void deleteQueueOrTopic(String topicName) throws Exception {
    deleteTopic(topicName);
  }

  /**
   * Option for closing the connection to Kafka.
   */
  @Override
  public void close() {
    if (this.consumer != null) {
      this.consumer.close();
    }
    if (this.producer != null) {
      this.producer.close();
    }
    if (this.admin != null) {
      this.admin.close();
    }
  }

  /**
   * Send message to Kafka topic.
   * 
   * @param message Instantiation of <code>KafkaMessage</code>.
   * @throws InterruptedException
   * @throws ExecutionException
   */
  @Override
  public <M extends MessagingMessage> void sendMessage(M message)
      throws InterruptedException, ExecutionException {
    KafkaMessage msg = (KafkaMessage) message;

    // A non-null string value always wins; binaryValue is sent only when value is null.
    if (msg.value != null) {
      sendMessage(msg.topic, msg.value, msg.key);
    } else {
      sendMessage(msg.topic, msg.binaryValue, msg.key);
    }
  }

  /**
   * Receive a list of KafkaMessages from the topic.
   * 
   * @param topicName
   * @param parameters Instantiation of <code>KafkaReceiveSettings</code>. <code>null</code> will
   *     trigger default settings.
   * @return List of KafkaMessages
   */
  @SuppressWarnings("unchecked")
  @Override
  public <M extends MessagingMessage> List<M> receiveMessageList(String topicName,
      String parameters) {
    // Subscribe consumer to the topic
    consumer.subscribe(Arrays.asList(topicName));

    // Parse settings
    KafkaReceiveSettings settings;
    // Null or empty parameters use the default pollTimeout of 100 ms.
    if (parameters != null && !parameters.isEmpty()) {
      settings = Settings.fromJson(parameters, KafkaReceiveSettings.class);
    } else {
      settings = new KafkaReceiveSettings();
    }

    ArrayList<KafkaMessage> messages = new ArrayList<KafkaMessage>();

    ConsumerRecords<Object, Object> consumerRecords;
    // Read all messages from the subscribed topic
    while (true) {
      // Poll for new messages until the configured timeout
      consumerRecords = consumer.poll(Duration.ofMillis(settings.pollTimeout));
      // Reading stops at the first poll that returns nothing within pollTimeout. A short timeout
      // can end the read while records are still arriving, and a topic that keeps receiving
      // records keeps this loop running.
      if (consumerRecords.count() == 0) {
        break;
      }

      // If we got some messages, read them
      consumerRecords.forEach(record -> {
        KafkaMessage msg = new KafkaMessage();
        msg.topic = record.topic();

        // Payload need to check type
        Object v = record.value();
        // A value that is neither String nor byte[] leaves both value and binaryValue null. With
        // the default StringDeserializer every value is a String.
        if (v != null) {
          if (v instanceof String) {
            msg.value = (String) v;
          } else if (v instanceof byte[]) {
            msg.binaryValue = (byte[]) v;
          }
        }
        // Key
        msg.key = (record.key() == null) ? null : String.valueOf(record.key());
        // Keys of any type are kept as their string form, and a null key stays null.
        messages.add(msg);
      });
      // Commit that we have processed all messages
      consumer.commitAsync();
    }

    // The double cast drops the element type, so callers must expect KafkaMessage elements.
    return ((List<M>) (List<?>) messages);
  }

  /**
   * Create a new topic in the Kafka server using an administration client.
   * 
   * @param topicName
   * @param numberOfPartitions
   * @param replicationFactor
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public void createTopic(String topicName, int numberOfPartitions, short replicationFactor)
      throws InterruptedException, ExecutionException {
    CreateTopicsResult result = this.admin.createTopics(Arrays.asList(
        new NewTopic(topicName, numberOfPartitions, replicationFactor)));

    // Blocks until the broker answers; a failure such as an existing topic comes back as
    // ExecutionException.
    result.all().get();
  }

  /**
   * Delete an existing topic in the Kafka server using an administration client.
   * 
   * @param topicName
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public void deleteTopic(String topicName) throws InterruptedException, ExecutionException {
    DeleteTopicsResult result = this.admin.deleteTopics(Arrays.asList(topicName));

    result.all().get();
  }

  /**
   * Method to update consumer config by recreating the consumer.
   * 
   * @param settings <code>String</code> of consumer settings.
   */
  public void updateConsumerConfig(String settings) {
    // The new consumer starts with no subscription until the next receive subscribes it.
    if (this.consumer != null) {
      this.consumer.close();
    }

    this.consumer = createConsumer(settings);
  }

  /**
   * Method to update producer config by recreating the producer.
   * 
   * @param settings <code>String</code> of producer settings.
   */
  public void updateProducerConfig(String settings) {
    if (this.producer != null) {
      this.producer.close();
    }

    this.producer = createProducer(settings);
  }

  /**
   * Method to update admin config by recreating the admin client.
   * 
   * @param settings <code>String</code> of admin settings.
   */
  public void updateAdminConfig(String settings) {
    if (this.admin != null) {
      this.admin.close();
    }

    this.admin = createAdmin(settings);
  }

  /**
   * Method to send message to a topic.
   * 
   * @param topic   <code>String</code> topic of message.
   * @param value   <code>String</code> or <code> byte[]</code> value of message.
   * @param key     <code>String</code> key of message.
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public <V> void sendMessage(String topic, V value, String key)
      throws InterruptedException, ExecutionException {
    ProducerRecord<Object, Object> record;
    // A null or empty key sends the record with no key and the producer chooses the partition; an
    // empty key is never sent as "".
    if (key == null || key.isEmpty()) {
      record = new ProducerRecord<Object, Object>(topic, value);
    } else {
      record = new ProducerRecord<Object, Object>(topic, key, value);
    }

    // get() waits for the broker's acknowledgement, so each call is a synchronous send and send
    // errors come back as ExecutionException.
    this.producer.send(record).get();

    // flush data
    this.producer.flush();
  }
}
