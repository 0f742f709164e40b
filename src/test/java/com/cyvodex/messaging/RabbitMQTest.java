/*
 * Exercises the RabbitMQ client and adapters against a local broker, on plain port 5672 with
 * default guest access and on TLS port 5671 with a client certificate. Each test uses a fresh
 * client that is opened before it and closed after it, and recreates the queues it reads so that
 * leftovers from earlier runs do not count. exists checks the broker independently of the client
 * under test with a passive declare. The tests cover creating and deleting queues and exchanges,
 * binding keys, message properties, acknowledgement modes, TLS hostname checks, and adapters
 * driven through an IRIS handle.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.enslib.rabbitmq.RabbitMQInboundAdapter;
import com.cyvodex.enslib.rabbitmq.RabbitMQOutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RabbitMQTest {
  static final String TLS = System.getProperty("run.dir") + "/tls/";
  /**
   * Opened before each test and closed after it; tests that close it themselves reopen it with
   * open.
   */
  RabbitMQClient client;

  @BeforeEach
  void open() throws Exception {
    client = new RabbitMQClient("{\"host\":\"localhost\"}");
  }

  @AfterEach
  void close() throws Exception {
    client.close();
  }

  /**
   * A passive declare fails with IOException when the queue or exchange does not exist, which the
   * method turns into false; it connects with the ConnectionFactory defaults.
   */
  static boolean exists(boolean queue, String name) throws Exception {
    try (Channel ch = new ConnectionFactory().newConnection().createChannel()) {
      if (queue) {
        ch.queueDeclarePassive(name);
      } else {
        ch.exchangeDeclarePassive(name);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Deleting first empties any queue left with messages by an earlier run, then the queue is
   * declared again.
   */
  void fresh(String queue) throws IOException {
    client.deleteQueue(queue);
    client.createQueue(queue, false, false, true);
  }

  static RabbitMQMessage message(String exchange, String routingKey, String content) throws IOException {
    RabbitMQMessage m = new RabbitMQMessage();
    m.exchange = exchange;
    m.routingKey = routingKey;
    m.setEncodedContent(content, "UTF-8");
    return m;
  }

  static RabbitMQSettings tls(String host, boolean verifyHostname) {
    RabbitMQSettings s = new RabbitMQSettings();
    s.host = host;
    s.port = 5671;
    s.enableSSL = true;
    s.tlsVersion = "TLSv1.3";
    s.clientKeyFile = TLS + "client.p12";
    s.keyPassword = "changeit";
    s.keyStoreFile = TLS + "truststore.jks";
    s.keyStorePassword = "changeit";
    s.enableHostnameVerification = verifyHostname;
    return s;
  }

  @Test
  void createClientGivesRabbitMQClient() throws Exception {
    MessagingClient c = MessagingClient.createClient(new RabbitMQSettings());
    assertInstanceOf(RabbitMQClient.class, c);
    c.close();
  }

  @Test
  void queuesAndExchangesAreCreatedAndDeleted() throws Exception {
    client.createQueueOrTopic("rq1", null);
    client.createQueueOrTopic("rq2", "{\"autoDelete\":true}");
    client.createQueue("rq3", false, false, false);
    client.createExchange("rx1", "direct", false, false);
    assertTrue(exists(true, "rq1") && exists(true, "rq2") && exists(true, "rq3") && exists(false, "rx1"));
    client.deleteQueueOrTopic("rq1");
    client.deleteQueueOrTopic("rq2");
    client.deleteQueue("rq3");
    client.deleteExchange("rx1");
    assertFalse(exists(true, "rq1") || exists(true, "rq2") || exists(true, "rq3") || exists(false, "rx1"));
  }

  @Test
  void bindingKeysSplitOnUnescapedCommas() throws Exception {
    fresh("rbq");
    client.createExchange("rbx", "direct", false, true);
    // The escaped comma keeps a,b as one key, so the bindings are a,b and c; of the keys sent, a,b
    // and c match, while a and b do not.
    client.bindQueue("rbq", "rbx", "a\\,b,c");
    for (String key : new String[] {"a,b", "c", "a", "b"}) {
      client.sendMessage(message("rbx", key, key));
    }
    List<RabbitMQMessage> got = client.receiveMessageList("rbq", null);
    assertEquals(List.of("a,b", "c"), List.of(got.get(0).getContentString(), got.get(1).getContentString()));
    assertEquals(2, got.size());
  }

  @Test
  void sendAndReceiveWithProperties() throws Exception {
    fresh("rpq");
    RabbitMQMessage m = message(null, "rpq", "body");
    m.contentType = "text/plain";
    m.headers = new HashMap<>();
    m.headers.put("h", "v");
    m.deliveryMode = 2;
    m.priority = 3;
    m.correlationId = "c";
    m.replyTo = "r";
    m.expiration = "60000";
    m.messageId = "id";
    m.timestamp = new Date(1700000000000L);
    m.type = "t";
    m.userId = "guest";
    m.appId = "a";
    client.sendMessage(m);
    client.sendMessage(message(null, "rpq", "second"));
    // An empty settings string behaves like null, giving the default receive.
    List<RabbitMQMessage> got = client.receiveMessageList("rpq", "");
    assertEquals(2, got.size());
    RabbitMQMessage r = got.get(0);
    assertEquals("body", r.getContentString());
    assertEquals("rpq", r.routingKey);
    // The content encoding reads back as UTF-8 because setEncodedContent set it when the content
    // was given.
    assertEquals(List.of("text/plain", "UTF-8", "v", 2, 3, "c", "r", "60000", "id", m.timestamp, "t", "guest", "a"),
        List.of(r.contentType, r.contentEncoding, r.headers.get("h"), r.deliveryMode, r.priority, r.correlationId,
            r.replyTo, r.expiration, r.messageId, r.timestamp, r.type, r.userId, r.appId));
    // Both messages were taken by the first read, so a second read finds the queue empty.
    assertTrue(client.receiveMessageList("rpq", null).isEmpty());
  }

  @Test
  void receiveSettingsAcknowledgeAsNamed() throws Exception {
    fresh("raq");
    // Each mode must return both messages sent just before it.
    for (String settings : new String[] {"{\"autoAck\":true}", "{\"ackMultiple\":true}", "{}"}) {
      client.sendMessage(message(null, "raq", "1"));
      client.sendMessage(message(null, "raq", "2"));
      assertEquals(2, client.receiveMessageList("raq", settings).size(), settings);
    }
    client.close();
    // Nothing was left unacknowledged, so nothing returns to the queue when the channel closes.
    open();
    assertTrue(client.receiveMessageList("raq", null).isEmpty());
  }

  @Test
  void hostFacingPair() throws Exception {
    fresh("rhq");
    client.sendMessage(message(null, "rhq", "through the host").toIRISObject());
    IRISObject list = client.receiveMessage("rhq", null);
    assertEquals(1L, list.invoke("Count"));
    RabbitMQMessage back = MessagingMessage.fromIRISObject((IRISObject) list.invoke("GetAt", 1), RabbitMQMessage.class);
    assertEquals("through the host", back.getContentString());
  }

  @Test
  void tlsWithClientCertificateAndHostnameVerification() throws Exception {
    RabbitMQClient secure = new RabbitMQClient(tls("localhost", true));
    secure.deleteQueue("rtq");
    secure.createQueue("rtq", false, false, true);
    secure.sendMessage(message(null, "rtq", "secret"));
    assertEquals("secret", secure.<RabbitMQMessage>receiveMessageList("rtq", null).get(0).getContentString());
    secure.close();
    // The certificate names localhost only: 127.0.0.1 passes without verification, fails with it.
    new RabbitMQClient(tls("127.0.0.1", false)).close();
    assertThrows(Exception.class, () -> new RabbitMQClient(tls("127.0.0.1", true)));
  }

  @Test
  void adaptersAsTheHostDrivesThem() throws Exception {
    GatewayContext.getIRIS().setCredentials("rabbit", "guest", "guest");
    GatewayContext.getIRIS().setCredentials("keys", "", "changeit");
    IRISObject handle = new IRISObject("Adapter");
    handle.set("MQHost", "localhost");
    // The outbound adapter connects over TLS on 5671 with the client key and key store passwords
    // from credentials named keys.
    handle.set("MQPort", 5671);
    handle.set("MQVirtualHost", "/");
    handle.set("Credentials", "rabbit");
    handle.set("EnableSSL", true);
    handle.set("TLSVersion", "TLSv1.2");
    handle.set("PrivateKeyCredentials", "keys");
    handle.set("ClientKeyFile", TLS + "client.p12");
    handle.set("KeyStoreCredentials", "keys");
    handle.set("KeyStoreFile", TLS + "truststore.jks");
    handle.set("EnableHostnameVerification", true);
    RabbitMQOutboundAdapter out = new RabbitMQOutboundAdapter();
    out.irisHandle = handle;
    out.OnInit();
    out.CreateExchange("rax", "topic", false, false);
    client.deleteQueue("raaq");
    out.CreateQueue("raaq", false, false, false);

    // The same handle is switched to the plain port without TLS and gains queue, exchange and
    // binding settings before the inbound adapter's OnInit.
    handle.set("MQPort", 5672);
    handle.set("EnableSSL", false);
    handle.set("QueueName", "raaq");
    handle.set("ExchangeName", "rax");
    // On the topic exchange rax, key x.1 matches x.* and y matches y; z matches neither until
    // BindQueue adds it.
    handle.set("BindingKeys", "x.*,y");
    handle.set("ReceiveSettings", "{\"ackMultiple\":true}");
    RabbitMQInboundAdapter in = new RabbitMQInboundAdapter();
    in.irisHandle = handle;
    List<Object> received = new ArrayList<>();
    in.BusinessHost = received::add;
    in.OnInit();
    out.SendMessage(message("rax", "x.1", "one"));
    out.SendMessage(message("rax", "y", "two").toIRISObject());
    // Published before z is bound, so the exchange routes it nowhere and it never reaches the
    // queue.
    out.SendMessage(message("rax", "z", "unbound"));
    out.BindQueue("raaq", "rax", "z");
    out.SendMessage(message("rax", "z", "three"));
    // Publishing is asynchronous and the adapters hold separate connections, so the host's
    // later OnTask calls pick up what the first did not yet find.
    for (int i = 0; received.size() < 3 && i < 50; i++) {
      in.OnTask();
      Thread.sleep(received.size() < 3 ? 100 : 0);
    }
    List<String> contents = new ArrayList<>();
    for (Object m : received) {
      contents.add(((RabbitMQMessage) m).getContentString());
    }
    // Only the bound messages arrive, in send order; the one sent before binding z is absent.
    assertEquals(List.of("one", "two", "three"), contents);
    in.OnTearDown();
    out.OnTearDown();
    client.deleteQueue("raaq");
    client.deleteExchange("rax");
  }
}
