package com.cyvodex.messaging;

/** Settings for establishing a JMS connection and JSON parsing */
public class JMSSettings extends Settings {
	
	/**
	 * JNDI provider URL, passed as Context.PROVIDER_URL.
	 */
	public String url;

	/** Name of connection factory to lookup in JNDI. */
	public String connectionFactoryName;

	/** JMS context factory name. */
	public String initialContextFactoryName = DEFAULT_JNDI_FACTORY;

	/** Client ID. */
	public String clientID;

    /** User name. */
	public String username;
          
    /** Password. */
    public String password;
    
    /**
     * The context factory used when the settings do not override initialContextFactoryName.
     */
    static String DEFAULT_JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
}
