package com.cyvodex.messaging;

/**
 * Encapsulates Kafka configuration values for receiving a message that can be set in IRIS. This
 * class is used by the {@link KafkaClient} class.
 * 
 * 
 */
public class KafkaReceiveSettings extends Settings {

  /**
   * The max time to block in waiting for messages. Expressed in milliseconds. Defaults to
   * <code>100</code>.
   */
  public long pollTimeout = 100;
}
