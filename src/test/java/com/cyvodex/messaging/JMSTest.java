/*
 * Exercises the JMS client and the JMS adapters against an ActiveMQ broker at localhost:61616 that
 * accepts jmsuser/jmspass, such as the one ActiveMQBroker starts. Each test builds a JMSClient
 * from JMSSettings or JSON, sends JMSMessage objects or their IRIS objects, and reads them back
 * through receiveMessageList or the host-facing receiveMessage. Queue and topic names carry a
 * random UUID, so tests and reruns never read each other's messages. The last test drives the
 * outbound and inbound adapters through an IRIS handle the way the host does.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.enslib.jmspex.JMSInboundAdapter;
import com.cyvodex.enslib.jmspex.JMSOutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class JMSTest {
  static final String URL = "tcp://localhost:61616";
  static final String FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

  /**
   * Builds settings for the test broker; only the password and the client ID vary, and a client ID
   * is given where the test needs a durable subscription or an adapter identity.
   */
  static JMSSettings settings(String password, String clientID) {
    JMSSettings s = new JMSSettings();
    s.url = URL;
    s.initialContextFactoryName = FACTORY;
    s.connectionFactoryName = "ConnectionFactory";
    s.username = "jmsuser";
    s.password = password;
    s.clientID = clientID;
    return s;
  }

  static JMSMessage text(String destination, String body) {
    JMSMessage m = new JMSMessage();
    m.destination = destination;
    m.type = "Text";
    m.textBody = body;
    return m;
  }

  /**
   * The dynamicQueues/ prefix lets the ActiveMQ JNDI context create the queue on first lookup, and
   * the UUID keeps each call's queue unused by anything else.
   */
  static String queue() {
    return "dynamicQueues/q" + UUID.randomUUID();
  }

  @Test
  void clientsAreMadeFromJsonAndSettingsAndCheckThePassword() throws Exception {
    // createClient chooses the client class from the settings type, so JMSSettings must yield a
    // JMSClient.
    MessagingClient c = MessagingClient.createClient(settings("jmspass", "c1"));
    assertInstanceOf(JMSClient.class, c);
    c.close();
    new JMSClient("{\"url\":\"" + URL + "\",\"initialContextFactoryName\":\"" + FACTORY
        + "\",\"connectionFactoryName\":\"ConnectionFactory\",\"username\":\"jmsuser\",\"password\":\"jmspass\"}")
        .close();
    // A wrong password is refused by the broker's authentication plugin while the client is being
    // built.
    assertThrows(javax.jms.JMSSecurityException.class, () -> new JMSClient(settings("wrong", null)));
  }

  @Test
  void sendAndReceiveTextAndBytesWithTypedProperties() throws Exception {
    JMSClient client = new JMSClient(settings("jmspass", null));
    String q = queue();
    // One value of each property type the client carries: String, Byte, Boolean, Short, Integer,
    // Long, Float and Double.
    Object[] values = {"s", (byte) 1, true, (short) 2, 3, 4L, 5.5f, 6.5d};
    JMSMessage text = text(q, "hello");
    text.properties = new ArrayList<>();
    for (int i = 0; i < values.length; i++) {
      JMSMessageProperty p = new JMSMessageProperty();
      p.key = "p" + i;
      p.setValue(values[i]);
      text.properties.add(p);
    }
    client.sendMessage(text);
    JMSMessage bytes = text(q, null);
    bytes.type = "Bytes";
    bytes.setBytesBody(new byte[] {1, 2, 3});
    client.sendMessage(bytes);
    // A topic with no subscriber drops this message, and it goes to another destination, so the
    // queue still holds only the text and bytes messages.
    client.sendMessage(text("dynamicTopics/t" + UUID.randomUUID(), "to a topic"));
    JMSMessage map = text(q, null);
    map.type = "Map";
    // Map messages are refused before anything is sent, so the queue count below stays at two.
    assertEquals("JMS messageType 'Map' not supported",
        assertThrows(RuntimeException.class, () -> client.sendMessage(map)).getMessage());

    List<JMSMessage> got = client.receiveMessageList(q, null);
    assertEquals(2, got.size());
    JMSMessage r = got.get(0);
    assertEquals("Text hello", r.type + " " + r.textBody);
    assertNotNull(r.messageID);
    assertEquals(values.length, r.properties.size());
    for (JMSMessageProperty p : r.properties) {
      // The key's digits index the sent values, so p3 must come back as the Short 2 and not as
      // another numeric type.
      assertEquals(values[Integer.parseInt(p.key.substring(1))], p.getValue());
    }
    assertEquals("Bytes", got.get(1).type);
    assertArrayEquals(new byte[] {1, 2, 3}, got.get(1).getBytesBody());
    long start = System.currentTimeMillis();
    // With the queue empty, the read returns only after its receiveTimeout, which the elapsed time
    // of at least 1000 ms confirms.
    assertTrue(client.receiveMessageList(q, "{\"receiveTimeout\":1000}").isEmpty());
    assertTrue(System.currentTimeMillis() - start >= 1000);
    client.close();
  }

  @Test
  void correlationIdOfAReceivedMessage() throws Exception {
    String q = queue();
    Connection c = new ActiveMQConnectionFactory("jmsuser", "jmspass", URL).createConnection();
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TextMessage m = s.createTextMessage("reply");
    m.setJMSCorrelationID("corr-1");
    // Stripping the dynamicQueues/ prefix names the same queue directly on a plain ActiveMQ
    // session.
    s.createProducer(s.createQueue(q.substring("dynamicQueues/".length()))).send(m);
    c.close();
    JMSClient client = new JMSClient(settings("jmspass", null));
    JMSMessage r = client.<JMSMessage>receiveMessageList(q, null).get(0);
    assertEquals("corr-1", r.correlationID);
    // After send, the message carries the ID the broker assigned, which the client must report
    // unchanged.
    assertEquals(m.getJMSMessageID(), r.messageID);
    client.close();
  }

  @Test
  void durableSubscriberGetsWhatWasPublishedWhileAway() throws Exception {
    String topic = "dynamicTopics/t" + UUID.randomUUID();
    String sub = "{\"subscriber\":\"s1\"}";
    JMSClient subscriber = new JMSClient(settings("jmspass", "durable-" + UUID.randomUUID()));
    // This first read creates the durable subscription s1 for this client ID and finds nothing, so
    // the publish that follows is kept for the subscriber.
    assertTrue(subscriber.receiveMessageList(topic, sub).isEmpty());
    JMSClient publisher = new JMSClient(settings("jmspass", null));
    publisher.sendMessage(text(topic, "while away"));
    publisher.close();
    assertEquals("while away", subscriber.<JMSMessage>receiveMessageList(topic, sub).get(0).textBody);
    // A read that throws still closes the consumer, so the subscription can be read again.
    Connection c = new ActiveMQConnectionFactory("jmsuser", "jmspass", URL).createConnection();
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TextMessage m = s.createTextMessage("null property");
    // A property set to null makes the client's conversion of the message throw a
    // NullPointerException.
    m.setStringProperty("empty", null);
    s.createProducer(s.createTopic(topic.substring("dynamicTopics/".length()))).send(m);
    c.close();
    assertThrows(NullPointerException.class, () -> subscriber.receiveMessageList(topic, sub));
    // The message that made the read throw is not delivered again, so the subscription reads as
    // empty.
    assertTrue(subscriber.receiveMessageList(topic, sub).isEmpty());
    subscriber.close();
  }

  @Test
  void hostFacingPairAndUnsupportedOperations() throws Exception {
    JMSClient client = new JMSClient(settings("jmspass", null));
    String q = queue();
    // The IRIS-object forms of send and receive are used here; the returned list's GetAt starts at
    // 1.
    client.sendMessage(text(q, "via host").toIRISObject());
    IRISObject list = client.receiveMessage(q, null);
    assertEquals(1L, list.invoke("Count"));
    assertEquals("via host",
        MessagingMessage.fromIRISObject((IRISObject) list.invoke("GetAt", 1), JMSMessage.class).textBody);
    // JMS has no create or delete of destinations through this client, and closing twice must not
    // throw.
    assertThrows(UnsupportedOperationException.class, () -> client.createQueueOrTopic(q, null));
    assertThrows(UnsupportedOperationException.class, () -> client.deleteQueueOrTopic(q));
    client.close();
    client.close();
  }

  @Test
  void adaptersAsTheHostDrivesThem() throws Exception {
    // Registers the credentials named "jms" that the handle's Credentials property refers to, so
    // the adapters log in as jmsuser.
    GatewayContext.getIRIS().setCredentials("jms", "jmsuser", "jmspass");
    String q = queue();
    IRISObject handle = new IRISObject("Adapter");
    handle.set("URL", URL);
    handle.set("InitialContextFactoryName", FACTORY);
    handle.set("ConnectionFactoryName", "ConnectionFactory");
    // A random client ID keeps this connection from clashing with one still open from another run.
    handle.set("ClientID", "adapter-" + UUID.randomUUID());
    handle.set("Credentials", "jms");
    handle.set("QueueOrTopicName", q);
    handle.set("ReceiveSettings", "{\"receiveTimeout\":500}");
    JMSOutboundAdapter out = new JMSOutboundAdapter();
    out.irisHandle = handle;
    out.OnInit();
    // SendMessage accepts both a Java message and its IRIS object; both land on the same queue.
    out.SendMessage(text(q, "one"));
    out.SendMessage(text(q, "two").toIRISObject());
    out.OnTearDown();
    // The inbound adapter uses the same handle, so it reads queue q with a 500 ms timeout and must
    // deliver both messages in send order.
    List<Object> received = Host.onTask(new JMSInboundAdapter(), handle);
    assertEquals(2, received.size());
    assertEquals("two", ((JMSMessage) received.get(1)).textBody);
  }
}
