/*
 * Holds SNS credentials and region, which SNSClient checks in order: credentialsFile, then
 * accessKey with secretKey (adding sessionToken if set), then region alone, falling back to
 * us-east-1 in the first two cases.
 */
package com.cyvodex.messaging;

public class SNSSettings extends Settings {
	public String credentialsFile;
	public String accessKey;
	public String secretKey;
    public String sessionToken;
	public String region;

    public SNSSettings() {
    }

    public SNSSettings(String credentialsFile, String accessKey, String secretKey, String sessionToken, String region) {
        this.credentialsFile = credentialsFile;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.region = region;
    }
}
