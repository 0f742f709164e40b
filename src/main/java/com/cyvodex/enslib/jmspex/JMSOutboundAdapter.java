/*
 * Sends messages to JMS through one JMSClient, which OnInit builds from the same irisHandle
 * settings the inbound adapter reads and OnTearDown closes. Both SendMessage overloads hand the
 * message straight to the client, so OnInit must have run first.
 */
package com.cyvodex.enslib.jmspex;

import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.JMSClient;
import com.cyvodex.messaging.JMSMessage;
import com.cyvodex.messaging.JMSSettings;

public class JMSOutboundAdapter extends OutboundAdapter {
	private JMSSettings settings;
	private JMSClient jmsClient;

	public void OnInit() throws Exception {
		settings = new JMSSettings();
		settings.url = irisHandle.getString("URL");
		settings.initialContextFactoryName = irisHandle.getString("InitialContextFactoryName");
		settings.connectionFactoryName = irisHandle.getString("ConnectionFactoryName");
		settings.clientID = irisHandle.getString("ClientID");
		String credentialsName = irisHandle.getString("Credentials");
		if (credentialsName != null && !credentialsName.isEmpty()) {
			IRISList credentials = irisHandle.invokeIRISList("getCredentials", credentialsName);
			// Username and password are taken from list positions 1 and 2 only when the lookup
			// returns exactly two entries.
			if (credentials.count() == 2) {
				settings.username = credentials.getString(1);
				settings.password = credentials.getString(2);
			}
		}
		jmsClient = new JMSClient(settings);
		LOGINFO("Initialized JMS Client");
	}

	public void OnTearDown() throws Exception {
		// jmsClient stays null if OnInit threw before building it, so close is skipped.
		if (jmsClient != null) {
			jmsClient.close();
		}
	}

	public void SendMessage(IRISObject message) throws Exception {
		jmsClient.sendMessage(message);
	}

	public void SendMessage(JMSMessage message) throws Exception {
		jmsClient.sendMessage(message);
	}	
}
