/*
 * Consumes a Kafka topic and hands each received message to the business host. OnInit gathers
 * broker, consumer-group, SASL and TLS settings into KafkaSettings, turning each named credential
 * into a value through getCredentials, and then builds the KafkaClient. Each OnTask call receives
 * one list for the topic and forwards its messages to BusinessHost.ProcessInput in order.
 * OnTearDown closes the client.
 */
package com.cyvodex.enslib.kafka;

import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.messaging.KafkaClient;
import com.cyvodex.messaging.KafkaMessage;
import com.cyvodex.messaging.KafkaSettings;

import java.util.Iterator;
import java.util.List;

public class KafkaInboundAdapter extends InboundAdapter {
	private String topic;
	private String receiveSettings;
	private KafkaSettings settings;
	private KafkaClient kafkaClient;

	public void OnInit() throws Exception {
		// This cast, and the ones for Servers, GroupID and Credentials, throws ClassCastException
		// when the stored value is not a String.
		topic = (String) irisHandle.get("Topic");
		receiveSettings = irisHandle.getString("ReceiveSettings");
		settings = new KafkaSettings();
		settings.servers = (String) irisHandle.get("Servers");
		settings.groupId = (String) irisHandle.get("GroupID");
		String credentialsName = (String) irisHandle.get("Credentials");
		if (credentialsName != null && !credentialsName.isEmpty()) {
			IRISList credentials = irisHandle.invokeIRISList("getCredentials", credentialsName);
			// Only a two-entry list is applied, with entry 1 as the username and entry 2 as the
			// password.
			if (credentials.count() == 2) {
				settings.username = credentials.getString(1);
				settings.password = credentials.getString(2);
			}
		}
		settings.securityprotocol = irisHandle.getString("SecurityProtocol");
		settings.saslmechanism = irisHandle.getString("SASLMechanism");
		settings.truststorelocation = irisHandle.getString("TrustStoreLocation");
		String trustStoreCredentials = irisHandle.getString("TrustStoreCredentials");
		if (trustStoreCredentials != null && !trustStoreCredentials.isEmpty()) {
			IRISList credentials = irisHandle.invokeIRISList("getCredentials", trustStoreCredentials);
			// For the trust store, key store and key credentials, only entry 2, the password, is
			// used; entry 1 is ignored.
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
		if (kafkaClient != null) {
			kafkaClient.close();
		}
	}

	public void OnTask() throws Exception {
		List<KafkaMessage> messages = kafkaClient.receiveMessageList(topic, receiveSettings);
		Iterator<KafkaMessage> i = messages.iterator();
		// An exception from ProcessInput stops the loop, so the rest of this list is not
		// forwarded.
		while (i.hasNext()) {
			KafkaMessage m = i.next();
			BusinessHost.ProcessInput(m);
		}
	}

}
