/*
 * Builds the RabbitMQSettings that both RabbitMQ adapters use, reading everything from one
 * irisHandle: host, port, virtual host, login credentials, TLS options, a client key file and a
 * key store. Each named credential is resolved with getCredentials. It is applied only when that
 * call returns a non-null list of exactly two entries.
 */
package com.cyvodex.enslib.rabbitmq;

import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.RabbitMQSettings;

public class Common {
	public static RabbitMQSettings getRabbitMQSettings(IRISObject irisHandle) {
       	RabbitMQSettings settings = new RabbitMQSettings();
        settings.host = irisHandle.getString("MQHost");
        // The port is read as a Long and narrowed to int with intValue.
        settings.port = irisHandle.getLong("MQPort").intValue();
        settings.virtualHost = irisHandle.getString("MQVirtualHost");

        String credentialsName = irisHandle.getString("Credentials");
        if (credentialsName != null && !credentialsName.isEmpty()) {
        	IRISList credentials = irisHandle.invokeIRISList("getCredentials", credentialsName);
        	if (credentials != null && credentials.count() == 2) {
        		settings.username = credentials.getString(1);
        		settings.password = credentials.getString(2);
        	}
        }

		settings.enableSSL = irisHandle.getBoolean("EnableSSL");
        settings.tlsVersion = irisHandle.getString("TLSVersion");

        String privateKeyCredentials = irisHandle.getString("PrivateKeyCredentials");
        // For the private key and the key store only entry 2, the password, is kept; the username
        // slot is ignored.
        if (privateKeyCredentials != null && !privateKeyCredentials.isEmpty()) {
            IRISList credentials = irisHandle.invokeIRISList("getCredentials", privateKeyCredentials);
            if (credentials != null && credentials.count() == 2) {
                settings.keyPassword = credentials.getString(2);
            }
        }
        settings.clientKeyFile = irisHandle.getString("ClientKeyFile");

        String keyStoreCredentials = irisHandle.getString("KeyStoreCredentials");
        if (keyStoreCredentials != null && !keyStoreCredentials.isEmpty()) {
            IRISList credentials = irisHandle.invokeIRISList("getCredentials", keyStoreCredentials);
            if (credentials != null && credentials.count() == 2) {
            	settings.keyStorePassword = credentials.getString(2);
            }
        }
        settings.keyStoreFile = irisHandle.getString("KeyStoreFile");
        // Each call builds a new settings object, so the inbound and outbound adapters never share
        // one instance.
        settings.enableHostnameVerification = irisHandle.getBoolean("EnableHostnameVerification");

        return settings;		
	}
}
