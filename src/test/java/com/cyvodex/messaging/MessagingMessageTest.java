/*
 * Checks, without a broker, how settings load from JSON and how each kind of message crosses to
 * its IRIS object and back. roundTrip calls toIRISObject and then fromIRISObject with the
 * message's runtime class, so plain fields travel as JSON and transient fields travel through the
 * IRIS streams. The tests cover defaults of absent settings fields, binary fields that span
 * several stream chunks, empty streams, and the typed values of JMS properties.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.jdbc.IRISObject;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessagingMessageTest {

  /**
   * The runtime class is used as the target type, so a subclass comes back as the same subclass
   * with its own transient handling.
   */
  static <M extends MessagingMessage> M roundTrip(M message) throws Exception {
    IRISObject o = message.toIRISObject();
    @SuppressWarnings("unchecked")
    Class<M> type = (Class<M>) message.getClass();
    return MessagingMessage.fromIRISObject(o, type);
  }

  @Test
  void settingsFromJsonKeepDefaultsOfAbsentFields() {
    // Fields missing from the JSON keep their class defaults: RabbitMQSettings gives host
    // localhost and port 5672 from an empty object.
    assertEquals(5, Settings.fromJson("{\"pollTimeout\":5}", KafkaReceiveSettings.class).pollTimeout);
    RabbitMQSettings rabbit = Settings.fromJson("{}", RabbitMQSettings.class);
    assertEquals("localhost", rabbit.host);
    assertEquals(5672, rabbit.port);
    JMSSettings jms = Settings.fromJson("{\"url\":\"tcp://h:1\"}", JMSSettings.class);
    assertEquals("tcp://h:1", jms.url);
    assertEquals(JMSSettings.DEFAULT_JNDI_FACTORY, jms.initialContextFactoryName);
  }

  @Test
  void plainFieldsRoundTrip() throws Exception {
    JMSMessage jms = new JMSMessage();
    jms.destination = "dynamicQueues/q";
    jms.type = "Bytes";
    jms.setBytesBody(new byte[] {0, 1, -1});
    JMSMessageProperty p = new JMSMessageProperty();
    p.key = "n";
    p.setValue(42L);
    jms.properties = new ArrayList<>(List.of(p));
    JMSMessage jmsBack = roundTrip(jms);
    assertEquals("Bytes", jmsBack.type);
    assertArrayEquals(new byte[] {0, 1, -1}, jmsBack.getBytesBody());
    assertEquals(42L, jmsBack.properties.get(0).getValue());

    SQSMessage sqs = new SQSMessage();
    sqs.body = "b";
    sqs.messageAttributes = new ArrayList<>(List.of(new SQSMessageAttribute("bin", "Binary", new byte[] {1, 2, 3})));
    SQSMessage sqsBack = roundTrip(sqs);
    assertEquals("b", sqsBack.body);
    assertArrayEquals(new byte[] {1, 2, 3}, sqsBack.messageAttributes.get(0).getBinaryValue());

    SNSMessage sns = roundTrip(new SNSMessage("arn:t", "m", "s"));
    assertEquals("arn:t m s", sns.topicARN + " " + sns.message + " " + sns.subject);
  }

  @Test
  void transientFieldsCrossThroughTheStream() throws Exception {
    // 70000 bytes cross the stream in three chunks of 32000, 32000 and 6000 bytes; the 7 in the
    // last byte checks that the final short chunk arrives.
    byte[] big = new byte[70000];
    big[69999] = 7;
    KafkaMessage kafka = roundTrip(new KafkaMessage("t", big, "k"));
    assertArrayEquals(big, kafka.binaryValue);
    assertEquals("k", kafka.key);

    RabbitMQMessage rabbit = new RabbitMQMessage();
    // A non-ASCII character checks that the content keeps its encoding through the stream.
    rabbit.setEncodedContent("héllo", "UTF-8");
    rabbit.headers = new HashMap<>();
    rabbit.headers.put("h", "v");
    rabbit.timestamp = new Date(1700000000000L);
    RabbitMQMessage rabbitBack = roundTrip(rabbit);
    assertEquals("héllo", rabbitBack.getContentString());
    assertEquals("v", rabbitBack.headers.get("h"));
    assertEquals(rabbit.timestamp, rabbitBack.timestamp);
  }

  @Test
  void emptyStreamReadsBackAsTheCodeSays() throws Exception {
    // A Kafka message with a string value and no bytes reads back a null binaryValue, while an
    // empty RabbitMQ message reads back an empty content array.
    assertNull(roundTrip(new KafkaMessage("t", "v", null)).binaryValue);
    assertArrayEquals(new byte[0], roundTrip(new RabbitMQMessage()).getContent());
  }

  @Test
  void jmsPropertyValuesRoundTripWithTheirTypes() {
    Object[] values = {"s", (byte) 1, true, false, (short) 2, 3, 4L, 5.5f, 6.5d};
    for (Object v : values) {
      JMSMessageProperty p = new JMSMessageProperty();
      p.setValue(v);
      assertEquals(v, p.getValue());
      assertEquals(v.getClass().getSimpleName(), p.type);
    }
    JMSMessageProperty b = new JMSMessageProperty();
    b.setBoolean(true);
    // A Boolean is stored in JSON as "1" for true and "0" for false, while getValue still returns
    // a Boolean.
    assertTrue(new Gson().toJson(b).contains("\"value\":\"1\""));
    b.setValue(false);
    assertTrue(new Gson().toJson(b).contains("\"value\":\"0\""));
  }
}
