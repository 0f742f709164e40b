/*
 * Publishes messages to Kafka through a single KafkaClient. OnInit copies the servers, client id,
 * SASL and TLS settings from irisHandle into KafkaSettings, turning each named credential into a
 * username or password through getCredentials, and then builds the client. The three SendMessage
 * overloads pass an IRISObject, a KafkaMessage, or a topic, value and key straight to the client.
 * OnTearDown closes it, and OnInit must run before any send.
 */
package com.cyvodex.enslib.kafka;

import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.KafkaClient;
import com.cyvodex.messaging.KafkaMessage;
import com.cyvodex.messaging.KafkaSettings;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class KafkaOutboundAdapter extends OutboundAdapter {
	
	private KafkaSettings settings;
	private KafkaClient kafkaClient;
	
	
	public void OnInit() throws Exception {
		settings = new KafkaSettings();
        settings.servers = (String)irisHandle.get("Servers");
        // The sending side sets clientId, while the inbound adapter sets groupId instead.
        settings.clientId = (String)irisHandle.get("ClientID");
        String credentialsName = (String)irisHandle.get("Credentials");
        if (credentialsName != null && !credentialsName.isEmpty()) {
        	IRISList credentials = irisHandle.invokeIRISList("getCredentials", credentialsName);
        	// Both values are set only when the lookup returns exactly two entries; otherwise they
        	// stay unassigned here.
        	if (credentials.count() == 2) {
        		settings.username = credentials.getString(1);
        		settings.password = credentials.getString(2);
        	}
        }
        settings.securityprotocol = irisHandle.getString("SecurityProtocol");
        settings.saslmechanism = irisHandle.getString("SASLMechanism");
        settings.truststorelocation = irisHandle.getString("TrustStoreLocation");
        // The trust store, key store and key passwords come from entry 2 of their credential
        // lists; entry 1 is not read.
        String trustStoreCredentials = irisHandle.getString("TrustStoreCredentials");
        if (trustStoreCredentials != null && !trustStoreCredentials.isEmpty()) {
        	IRISList credentials = irisHandle.invokeIRISList("getCredentials", trustStoreCredentials);
        	if (credentials.count() == 2) {
        		settings.truststorepassword = credentials.getString(2);
        	}
		}
        settings.keystorelocation = irisHandle.getString("KeyStoreLocation");
        String keyStoreCredentials = irisHandle.getString("KeyStoreCredentials");
        if (keyStoreCredentials != null && !keyStoreCredentials.isEmpty()) {
        	IRISList credentials = irisHandle.invokeIRISList("getCredentials", keyStoreCredentials);
        	if (credentials.count() == 2) {
        		settings.keystorepassword = credentials.getString(2);
        	}
		}
        String keyCredentials = irisHandle.getString("KeyCredentials");
        if (keyCredentials != null && !keyCredentials.isEmpty()) {
        	IRISList credentials = irisHandle.invokeIRISList("getCredentials", keyCredentials);
        	if (credentials.count() == 2) {
        		settings.keypassword = credentials.getString(2);
        	}
		}
        
		kafkaClient = new KafkaClient(settings);
		LOGINFO("Initialized Kafka Client");
	}
	
	public void OnTearDown() throws Exception {
		// kafkaClient is null when OnInit threw before constructing the client, and then nothing
		// is closed.
		if (kafkaClient != null) {
			kafkaClient.close();
		}
	}
	
	public void SendMessage(IRISObject message) throws InterruptedException, ExecutionException, IOException {
		kafkaClient.sendMessage(message);
	}
	
	public void SendMessage(KafkaMessage message) throws InterruptedException, ExecutionException {
		kafkaClient.sendMessage(message);
	}
	
	/**
	 * Lets a caller send a plain string value with a key to a named topic without building a
	 * message object.
	 */
	public void SendMessage(String topic, String value, String key) throws InterruptedException, ExecutionException {
		kafkaClient.sendMessage(topic, value, key);
	}
}
