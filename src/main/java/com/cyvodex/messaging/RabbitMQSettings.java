/*
 * Holds connection settings that default to a broker on localhost port 5672 with virtual host "/",
 * keeping SSL off until enableSSL is set.
 */
package com.cyvodex.messaging;

public class RabbitMQSettings extends Settings {
	public String host = "localhost";
	public int port = 5672;
	public String virtualHost = "/";
	public String username = "guest";
	public String password = "guest";

	public boolean enableSSL = false;
	public String tlsVersion = "TLSv1.2";
	public String keyPassword = "";
	public String clientKeyFile;
	public String keyStorePassword = "";
	public String keyStoreFile;
	public boolean enableHostnameVerification = false;
}
