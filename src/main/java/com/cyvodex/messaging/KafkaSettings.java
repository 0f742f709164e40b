package com.cyvodex.messaging;

/**
 * KafkaSettings
 */
public class KafkaSettings extends Settings {

  /**
   * All security settings below take effect only when both username and password are set.
   */
  public String username;
  public String password;

  /**
   * A list of host/port pairs to use for establishing the initial connection to the Kafka cluster.
   * Defaults to <code>"localhost:9092"</code>;
   */
  public String servers = "localhost:9092";

  /**
   * An id string applied as a filter on each request to help identify the current logical
   * application. Used for server-side logging and quotas.
   */
  public String clientId = "KafkaProducer";

  /**
   * A unique string that identifies the consumer group this consumer belongs to. This property is
   * required if the consumer uses either the group management functionality by using subscribe(topic)
   * or the Kafka-based offset management strategy.
   */
  public String groupId;


  // Security Settings

  public String securityprotocol = "SASL_PLAINTEXT";

  /**
   * Passed to Kafka as sasl.mechanism, but the JAAS entry the client builds always names the PLAIN
   * login module.
   */
  public String saslmechanism = "PLAIN";

  public String truststorelocation;

  public String truststorepassword;

  public String keystorelocation;

  public String keystorepassword;

  public String keypassword;
}
