/*
 * Receives RabbitMQ messages from one queue and forwards each to BusinessHost.ProcessInput. OnInit
 * loads the settings through Common, builds the client and, when BindingKeys is set, binds the
 * queue to the exchange. Each OnTask call pulls one list from the queue, and OnTearDown closes the
 * client.
 */
package com.cyvodex.enslib.rabbitmq;

import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.messaging.RabbitMQClient;
import com.cyvodex.messaging.RabbitMQMessage;
import com.cyvodex.messaging.RabbitMQSettings;

import java.util.Iterator;
import java.util.List;

public class RabbitMQInboundAdapter extends InboundAdapter {
	private String queueName, bindingKeys, exchangeName;
	private RabbitMQSettings settings;
	private RabbitMQClient client;
	private String receiveSettings;
	
    public void OnInit() throws Exception {
    	queueName = irisHandle.getString("QueueName");
    	bindingKeys = irisHandle.getString("BindingKeys");
    	exchangeName = irisHandle.getString("ExchangeName");
    	receiveSettings = irisHandle.getString("ReceiveSettings");
    	
		settings = Common.getRabbitMQSettings(irisHandle);
		client = new RabbitMQClient(settings);
		LOGINFO("Initialized RabbitMQ Client");
		// The client must exist before binding. A null BindingKeys skips binding, while an empty
		// string still calls bindQueue.
		if (bindingKeys != null) {
			client.bindQueue(queueName, exchangeName, bindingKeys);
		}
    }

    public void OnTask() throws Exception {
		List<RabbitMQMessage> messages = client.receiveMessageList(queueName, receiveSettings);
		Iterator<RabbitMQMessage> i = messages.iterator();
		while (i.hasNext()) {
			RabbitMQMessage m = i.next();
			BusinessHost.ProcessInput(m);
		}
    }
    
    public void OnTearDown() throws Exception {
    	if (client != null) {
    		client.close();
    	}
    }
    
}
