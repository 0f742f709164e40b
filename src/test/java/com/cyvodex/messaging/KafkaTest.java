/*
 * Exercises the Kafka client and adapters against brokers on localhost: plain on 9092, SASL on
 * 9093 and SASL over TLS on 9094, with key and trust stores under run.dir/tls. Tests create topics
 * with random names, send string or binary values with optional keys, and read them back with a
 * poll timeout. Consumer, producer and admin settings can be extended with JSON through the update
 * methods, which are checked not to override the basic server setting. The last test drives the
 * outbound and inbound adapters through IRIS handles as the host does.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.enslib.kafka.KafkaInboundAdapter;
import com.cyvodex.enslib.kafka.KafkaOutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

class KafkaTest {
  static final String TLS = System.getProperty("run.dir") + "/tls/";
  /**
   * Poll settings giving each read up to 3000 ms to find messages on a topic just written to.
   */
  static final String WAIT = "{\"pollTimeout\":3000}";
  /**
   * Prefix of the byte-array serializer and deserializer class names; the tests append Serializer
   * or Deserializer.
   */
  static final String BYTES = "org.apache.kafka.common.serialization.ByteArray";

  static String topic() {
    return "t" + UUID.randomUUID();
  }

  static KafkaSettings sasl(String password) {
    KafkaSettings s = new KafkaSettings();
    s.servers = "localhost:9093";
    s.username = "kafkauser";
    s.password = password;
    return s;
  }

  @Test
  void clientsAreMadeFromJsonAndSettings() throws Exception {
    KafkaSettings settings = new KafkaSettings();
    MessagingClient c = MessagingClient.createClient(settings);
    assertInstanceOf(KafkaClient.class, c);
    // The test expects the settings object passed to createClient to carry a generated group ID
    // beginning with consumer-group-.
    assertTrue(settings.groupId.startsWith("consumer-group-"));
    c.close();
    // JSON settings reach the plain broker on 9092; creating a topic proves the admin connection
    // works.
    KafkaClient json = new KafkaClient("{\"servers\":\"localhost:9092\",\"groupId\":\"g\"}");
    json.createQueueOrTopic(topic(), null);
    json.close();
  }

  @Test
  void topicsAreCreatedAndDeleted() throws Exception {
    KafkaClient client = new KafkaClient(new KafkaSettings());
    String a = topic(), b = topic(), c = topic();
    client.createQueueOrTopic(a, null);
    // The JSON gives the partition count; createTopic takes partitions and replication factor
    // directly.
    client.createQueueOrTopic(b, "{\"numberOfPartitions\":2}");
    client.createTopic(c, 1, (short) 1);
    ExecutionException e = assertThrows(ExecutionException.class, () -> client.createQueueOrTopic(a, null));
    // Creating an existing topic fails, with the broker's TopicExistsException as the cause of the
    // ExecutionException.
    assertTrue(e.getCause().getClass().getSimpleName().equals("TopicExistsException"));
    client.deleteQueueOrTopic(a);
    client.deleteTopic(b);
    client.deleteTopic(c);
    // Deleting the already deleted topic c fails in the same wrapped way.
    assertThrows(ExecutionException.class, () -> client.deleteTopic(c));
    client.close();
  }

  @Test
  void sendAndReceiveStringAndBinaryValues() throws Exception {
    KafkaClient client = new KafkaClient(new KafkaSettings());
    String t = topic();
    client.createTopic(t, 1, (short) 1);
    client.sendMessage(new KafkaMessage(t, "v1", "k1"));
    client.sendMessage(t, "v2", null);
    List<KafkaMessage> got = client.receiveMessageList(t, WAIT);
    // The first message keeps its key and value; the second, sent with a null key, must come back
    // with a null key.
    assertEquals(List.of("k1", "v1", "v2"), List.of(got.get(0).key, got.get(0).value, got.get(1).value));
    assertNull(got.get(1).key);
    assertEquals(2, got.size());
    long start = System.currentTimeMillis();
    // With nothing new on the topic, the read returns empty only after the full 1500 ms poll
    // timeout.
    assertTrue(client.receiveMessageList(t, "{\"pollTimeout\":1500}").isEmpty());
    assertTrue(System.currentTimeMillis() - start >= 1500);

    client.sendMessage(new KafkaMessage(t, new byte[] {1, 2}, "k3"));
    // The JSON gives the deserializer; the basic settings still win over its servers.
    client.updateConsumerConfig("{\"value.deserializer\":\"" + BYTES + "Deserializer\",\"max.poll.records\":1,"
        + "\"bootstrap.servers\":\"localhost:1\",\"auto.offset.reset\":\"latest\"}");
    // Only the message sent after the earlier reads, keyed k3, comes back, and under the
    // byte-array deserializer its value lands in binaryValue.
    got = client.receiveMessageList(t, WAIT);
    assertEquals(1, got.size());
    assertArrayEquals(new byte[] {1, 2}, got.get(0).binaryValue);
    // The admin client likewise keeps its configured servers, so the topic creation after pointing
    // bootstrap.servers at localhost:1 still succeeds.
    client.updateAdminConfig("{\"bootstrap.servers\":\"localhost:1\"}");
    client.createTopic(topic(), 1, (short) 1);
    client.close();
  }

  @Test
  void hostFacingPairCarriesStringAndBinaryValues() throws Exception {
    KafkaClient client = new KafkaClient(new KafkaSettings());
    String t = topic();
    client.createTopic(t, 1, (short) 1);
    client.sendMessage(new KafkaMessage(t, "text", "k").toIRISObject());
    // After the switch, the next value is sent as raw bytes; the first was sent with the string
    // serializer.
    client.updateProducerConfig("{\"value.serializer\":\"" + BYTES + "Serializer\"}");
    client.sendMessage(new KafkaMessage(t, new byte[] {9, 8}, null).toIRISObject());
    client.updateConsumerConfig("{\"value.deserializer\":\"" + BYTES + "Deserializer\"}");
    IRISObject list = client.receiveMessage(t, WAIT);
    assertEquals(2L, list.invoke("Count"));
    // Both values are read with the byte-array deserializer, so even the string "text" arrives in
    // binaryValue as its bytes.
    KafkaMessage first = MessagingMessage.fromIRISObject((IRISObject) list.invoke("GetAt", 1), KafkaMessage.class);
    KafkaMessage second = MessagingMessage.fromIRISObject((IRISObject) list.invoke("GetAt", 2), KafkaMessage.class);
    assertEquals("text", new String(first.binaryValue));
    assertEquals("k", first.key);
    assertArrayEquals(new byte[] {9, 8}, second.binaryValue);
    client.close();
  }

  @Test
  void saslPlainAndSaslSsl() throws Exception {
    KafkaClient plain = new KafkaClient(sasl("kafkapass"));
    String t = topic();
    plain.createTopic(t, 1, (short) 1);
    plain.sendMessage(t, "over sasl", null);
    // The same topic t is used over TLS next, so it must hold the SASL message first.
    assertEquals("over sasl", plain.<KafkaMessage>receiveMessageList(t, WAIT).get(0).value);
    plain.close();

    KafkaSettings ssl = sasl("kafkapass");
    ssl.servers = "localhost:9094";
    ssl.securityprotocol = "SASL_SSL";
    ssl.truststorelocation = TLS + "truststore.jks";
    ssl.truststorepassword = "changeit";
    ssl.keystorelocation = TLS + "client.jks";
    ssl.keystorepassword = "changeit";
    ssl.keypassword = "changeit";
    KafkaClient secure = new KafkaClient(ssl);
    secure.sendMessage(t, "over tls", null);
    // The TLS client's read finds both messages on t, with the SASL one at index 0 and this one at
    // index 1.
    assertEquals("over tls", secure.<KafkaMessage>receiveMessageList(t, WAIT).get(1).value);
    secure.close();

    KafkaClient wrong = new KafkaClient(sasl("wrong"));
    // A wrong SASL password fails when the admin call reaches the broker, with
    // SaslAuthenticationException as the cause.
    ExecutionException e = assertThrows(ExecutionException.class, () -> wrong.createTopic(topic(), 1, (short) 1));
    assertTrue(e.getCause().getClass().getSimpleName().equals("SaslAuthenticationException"));
    wrong.close();
  }

  @Test
  void adaptersAsTheHostDrivesThem() throws Exception {
    GatewayContext.getIRIS().setCredentials("kafka", "kafkauser", "kafkapass");
    // Store, key store and key passwords come from credentials named store, whose user name is
    // empty because only the password is used.
    GatewayContext.getIRIS().setCredentials("store", "", "changeit");
    String t = topic();
    IRISObject handle = new IRISObject("Adapter");
    // The outbound adapter connects with SASL over TLS on 9094, using the credentials and stores
    // named on the handle.
    handle.set("Servers", "localhost:9094");
    handle.set("ClientID", "adapter");
    handle.set("Credentials", "kafka");
    handle.set("SecurityProtocol", "SASL_SSL");
    handle.set("SASLMechanism", "PLAIN");
    handle.set("TrustStoreLocation", TLS + "truststore.jks");
    handle.set("TrustStoreCredentials", "store");
    handle.set("KeyStoreLocation", TLS + "client.jks");
    handle.set("KeyStoreCredentials", "store");
    handle.set("KeyCredentials", "store");
    KafkaOutboundAdapter out = new KafkaOutboundAdapter();
    out.irisHandle = handle;
    out.OnInit();
    // Sends through each SendMessage form: topic, value and key; a Java message; and its IRIS
    // object.
    out.SendMessage(t, "one", "k");
    out.SendMessage(new KafkaMessage(t, "two", null));
    out.SendMessage(new KafkaMessage(t, "three", null).toIRISObject());
    out.OnTearDown();

    // The inbound adapter uses a separate handle on the plain port 9092, so the messages sent over
    // TLS must be visible on both listeners.
    IRISObject inHandle = new IRISObject("Adapter");
    inHandle.set("Topic", t);
    inHandle.set("ReceiveSettings", WAIT);
    inHandle.set("Servers", "localhost:9092");
    inHandle.set("GroupID", "adapter-group");
    List<String> values = new ArrayList<>();
    for (Object m : Host.onTask(new KafkaInboundAdapter(), inHandle)) {
      values.add(((KafkaMessage) m).value);
    }
    // The inbound adapter must deliver the three values in the order they were sent.
    assertEquals(List.of("one", "two", "three"), values);
  }
}
