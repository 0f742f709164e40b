/*
 * Holds the optional FIFO and content-based deduplication queue attributes and turns the ones that
 * are set into the string map of attribute names that SQS queue creation takes.
 */
package com.cyvodex.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Queue attributes for SQSClient.createQueue. Null values are not sent.
 */
public class SQSQueueSettings extends Settings {
	public Boolean FifoQueue;
	public Boolean ContentBasedDeduplication;

	/**
	 * Each set flag becomes its Boolean text under its attribute name, so FifoQueue = true and
	 * ContentBasedDeduplication left null give the single entry FifoQueue → "true".
	 */
	public Map<String, String> toMap() {
		Map<String, String> attributes = new HashMap<String, String>();
		if (FifoQueue != null) {
			attributes.put("FifoQueue", FifoQueue.toString());
		}
		if (ContentBasedDeduplication != null) {
			attributes.put("ContentBasedDeduplication", ContentBasedDeduplication.toString());
		}
		return attributes;
	}
}
