/*
 * Describes one SQS message attribute and keeps any binary value as Base64 text, which
 * setBinaryValue encodes and getBinaryValue decodes. The with methods each set one field and
 * return this for chaining.
 */
package com.cyvodex.messaging;

import java.util.Base64;

public class SQSMessageAttribute {
	public String key;
	public String dataType;
	public String stringValue;
	/**
	 * Base64 text rather than raw bytes, with null meaning no binary value; for example, bytes {1,
	 * 2, 3} are stored as "AQID".
	 */
	private String binaryValue;

	public SQSMessageAttribute() {
	}

	public SQSMessageAttribute(String key, String dataType, String stringValue) {
		this.key = key;
		this.dataType = dataType;
		this.stringValue = stringValue;
	}

	public SQSMessageAttribute(String key, String dataType, byte[] binaryValue) {
		this.key = key;
		this.dataType = dataType;
		this.setBinaryValue(binaryValue);
	}

	public byte[] getBinaryValue() {
		if (this.binaryValue == null) {
			return null;
		}
		// Each call decodes a new array, so changing the returned bytes leaves the stored value
		// unchanged.
		return Base64.getDecoder().decode(this.binaryValue);
	}

	public void setBinaryValue(byte[] binaryValue) {
		if (binaryValue == null) {
			this.binaryValue = null;
		} else {
			this.binaryValue = Base64.getEncoder().encodeToString(binaryValue);
		}
	}

	public SQSMessageAttribute withKey(String key) {
		this.key = key;
		return this;
	}

	public SQSMessageAttribute withDataType(String dataType) {
		this.dataType = dataType;
		return this;
	}

	public SQSMessageAttribute withStringValue(String stringValue) {
		this.stringValue = stringValue;
		return this;
	}

	public SQSMessageAttribute withBinaryValue(byte[] binaryValue) {
		this.setBinaryValue(binaryValue);
		return this;
	}
}
