/*
 * Holds SQS credentials and region; SQSClient tries credentialsFile, then accessKey with
 * secretKey, then region alone, and checks the built client by listing queues.
 */
package com.cyvodex.messaging;

public class SQSSettings extends Settings {
	public String credentialsFile;
	public String accessKey;
	public String secretKey;
	public String sessionToken;
	public String region;

	public SQSSettings() {
	}

	public SQSSettings(String credentialsFile, String accessKey, String secretKey, String sessionToken, String region) {
		this.credentialsFile = credentialsFile;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.sessionToken = sessionToken;
		this.region = region;
	}
}
