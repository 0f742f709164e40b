package com.cyvodex.messaging;

import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is a class to compose an Kafka message.
 * 
 */
public class KafkaMessage extends MessagingMessage {
  /**
   * The IRIS class this message maps to, as returned by getIRISClassName.
   */
  public static String IRIS_CLASS_NAME = "%External.Messaging.KafkaMessage";

  public String topic;

  public String value;
  public String key;

  /**
   * As a transient field it is not handled with the plain fields; toIRISTransient and
   * fromIRISTransient move it through the IRIS binaryValue stream.
   */
  public transient byte[] binaryValue = null;

  /**
   * Instantiate an empty KafkaMessage
   */
  public KafkaMessage() {}

  /**
   * Instantiate an KafkaMessage with topic, value and key.
   * 
   * @param topic
   * @param value
   * @param key
   */
  public KafkaMessage(String topic, String value, String key) {
    this.topic = topic;
    this.value = value;
    this.key = key;
  }

  /**
   * Instantiate an KafkaMessage with topic, value and key of binary type.
   * 
   * @param topic
   * @param value
   * @param key
   */
  public KafkaMessage(String topic, byte[] value, String key) {
    this.topic = topic;
    this.key = key;
    this.binaryValue = value;
  }

  /**
   * Retrieve IRIS class name corresponding to this class
   * 
   * @return IRIS class name
   */
  @Override
  public String getIRISClassName() {
    return (IRIS_CLASS_NAME);
  }

  /**
   * Transform transient fields from this class to fields in IRIS object.
   * 
   * @param o Corresponding IRIS object
   * 
   * @throws IOException
   */
  @Override
  public void toIRISTransient(IRISObject o) throws IOException {
    // No bytes, or no stream on the IRIS side, leaves the IRIS object unchanged.
    if (this.binaryValue == null) {
      return;
    }

    IRISObject stream = (IRISObject) o.getObject("binaryValue");
    if (stream == null) {
      return;
    }

    ByteArrayInputStream in = new ByteArrayInputStream(this.binaryValue);
    convertJInputStreamToIStream(in, stream);
  }

  /**
   * Transform transient fields of this class using fields in IRIS object.
   * 
   * @param o Corresponding IRIS object
   * @throws IOException
   */
  @Override
  public void fromIRISTransient(IRISObject o) throws IOException {
    IRISObject stream = (IRISObject) o.getObject("binaryValue");
    // An empty stream (Size 0) reads back as null rather than an empty array, so an empty payload
    // and a missing one look the same to sendMessage.
    if (stream != null && stream.getLong("Size") != 0) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      convertIStreamToJOutputStream(stream, out);
      this.binaryValue = out.toByteArray();
    } else {
      this.binaryValue = null;
    }
  }
}
