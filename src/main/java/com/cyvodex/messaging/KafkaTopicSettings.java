/*
 * Partition and replica counts that createQueueOrTopic passes on to createTopic.
 */
package com.cyvodex.messaging;

/**
 * KafkaTopicSettings
 */
public class KafkaTopicSettings extends Settings {

  public int numberOfPartitions = 1;
  public short replicationFactor = 1;
}
