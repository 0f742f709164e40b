/*
 * Pulls messages from a JMS queue or topic and passes each one to the business host. OnInit builds
 * one JMSClient from irisHandle settings. Each OnTask call receives a batch and feeds it to
 * BusinessHost.ProcessInput in list order. OnTearDown closes the client, and OnTask relies on
 * OnInit having set jmsClient and queueOrTopicName.
 */
package com.cyvodex.enslib.jmspex;

import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.messaging.JMSClient;
import com.cyvodex.messaging.JMSMessage;
import com.cyvodex.messaging.JMSSettings;

import java.util.Iterator;
import java.util.List;

public class JMSInboundAdapter extends InboundAdapter {
	private String queueOrTopicName;
	private String receiveSettings;
	private JMSSettings settings;
	private JMSClient jmsClient;

	public void OnInit() throws Exception {
		queueOrTopicName = irisHandle.getString("QueueOrTopicName");
		receiveSettings = irisHandle.getString("ReceiveSettings");
		settings = new JMSSettings();
		settings.url = irisHandle.getString("URL");
		settings.initialContextFactoryName = irisHandle.getString("InitialContextFactoryName");
		settings.connectionFactoryName = irisHandle.getString("ConnectionFactoryName");
		settings.clientID = irisHandle.getString("ClientID");
		String credentialsName = irisHandle.getString("Credentials");
		if (credentialsName != null && !credentialsName.isEmpty()) {
			IRISList credentials = irisHandle.invokeIRISList("getCredentials", credentialsName);
			// Only a list of exactly two entries is used, read as username then password. Any
			// other count leaves both unset here, and so does a null or empty Credentials name.
			if (credentials.count() == 2) {
				settings.username = credentials.getString(1);
				settings.password = credentials.getString(2);
			}
		}
		jmsClient = new JMSClient(settings);
		LOGINFO("Initialized JMS Client");
	}

	public void OnTearDown() throws Exception {
		if (jmsClient != null) {
			jmsClient.close();
		}
	}
	
	public void OnTask() throws Exception {
		List<JMSMessage> messages = jmsClient.receiveMessageList(queueOrTopicName, receiveSettings);
		Iterator<JMSMessage> i = messages.iterator();
		// An exception from ProcessInput ends the loop, so the later messages of this batch are
		// not passed on.
		while (i.hasNext()) {
			JMSMessage m = i.next();
			BusinessHost.ProcessInput(m);
		}
	}

}
