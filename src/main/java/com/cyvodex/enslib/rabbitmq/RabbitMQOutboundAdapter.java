/*
 * Wraps one RabbitMQClient, which OnInit builds from the settings in Common and OnTearDown closes.
 * It exposes the client's send, exchange-creation, queue-creation and binding calls to the
 * business host. Each public method calls the client directly, so OnInit must have run first.
 */
package com.cyvodex.enslib.rabbitmq;

import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.RabbitMQClient;
import com.cyvodex.messaging.RabbitMQMessage;
import com.cyvodex.messaging.RabbitMQSettings;

import java.io.IOException;

public class RabbitMQOutboundAdapter extends OutboundAdapter {
	private RabbitMQSettings settings;
	private RabbitMQClient client;
	
    public void OnInit() throws Exception {
		settings = Common.getRabbitMQSettings(irisHandle);
		client = new RabbitMQClient(settings);
		LOGINFO("Initialized RabbitMQ Client");
    }

    public void OnTearDown() throws Exception {
    	if (client != null) {
    		client.close();
    	}
    }

    public void SendMessage(IRISObject message) throws Exception {
		client.sendMessage(message);
    }

    public void SendMessage(RabbitMQMessage message) throws IOException {
		client.sendMessage(message);
    }
    
    /**
     * CreateExchange, CreateQueue and BindQueue pass their arguments on unchanged, so the durable,
     * exclusive and auto-delete flags mean whatever the client does with them.
     */
    public void CreateExchange(String exchangeName, String exchangeType, boolean durable, boolean autoDelete) throws IOException {
		client.createExchange(exchangeName, exchangeType, durable, autoDelete);
    }
    
    public void CreateQueue(String queueName, boolean durable, boolean exclusive, boolean autoDelete) throws IOException {
		client.createQueue(queueName, durable, exclusive, autoDelete);
    }
    
    public void BindQueue(String queueName, String exchangeName, String bindingKeys) throws IOException {
		client.bindQueue(queueName, exchangeName, bindingKeys);
    }
}
