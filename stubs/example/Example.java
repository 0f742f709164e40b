/*
 * The example (not part of the library): plays the host platform's part, and no more, for the
 * broker named first on the command line (jms, kafka, rabbitmq, sqs, sns) against the loopback
 * servers of servers/start. It fills a stand-in irisHandle with the adapters' settings, calls
 * OnInit on the outbound and inbound adapters, sends the other words through the outbound adapter
 * and calls its OnTearDown, calls the inbound adapter's OnTask, prints what reaches ProcessInput,
 * then calls OnTearDown.
 * SNS has no inbound adapter: the lines that the SNS stand-in logged are printed instead.
 * Run: servers/start && mvn -q compile exec:java -Dexec.args="kafka hello world"
 */
package example;

import com.cyvodex.enslib.jmspex.JMSInboundAdapter;
import com.cyvodex.enslib.jmspex.JMSOutboundAdapter;
import com.cyvodex.enslib.kafka.KafkaInboundAdapter;
import com.cyvodex.enslib.kafka.KafkaOutboundAdapter;
import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.enslib.rabbitmq.RabbitMQInboundAdapter;
import com.cyvodex.enslib.rabbitmq.RabbitMQOutboundAdapter;
import com.cyvodex.enslib.sns.SNSOutboundAdapter;
import com.cyvodex.enslib.sqs.SQSInboundAdapter;
import com.cyvodex.enslib.sqs.SQSOutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.JMSMessage;
import com.cyvodex.messaging.KafkaMessage;
import com.cyvodex.messaging.RabbitMQMessage;
import com.cyvodex.messaging.SNSClient;
import com.cyvodex.messaging.SNSSettings;
import com.cyvodex.messaging.SQSClient;
import com.cyvodex.messaging.SQSMessage;
import com.cyvodex.messaging.SQSSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class Example {
	public static void main(String[] args) throws Exception {
		String broker = args[0];
		List<String> words = Arrays.asList(args).subList(1, args.length);
		IRISObject handle = new IRISObject("Adapter");
		OutboundAdapter out;
		InboundAdapter in;
		switch (broker) {
		case "jms":
			GatewayContext.getIRIS().setCredentials("jms", "jmsuser", "jmspass");
			handle.set("URL", "tcp://localhost:61616");
			handle.set("InitialContextFactoryName", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			handle.set("ConnectionFactoryName", "ConnectionFactory");
			handle.set("Credentials", "jms");
			handle.set("QueueOrTopicName", "dynamicQueues/example");
			handle.set("ReceiveSettings", "{\"receiveTimeout\":500}");
			JMSOutboundAdapter jms = new JMSOutboundAdapter();
			in = start(jms, new JMSInboundAdapter(), handle);
			for (String word : words) {
				JMSMessage m = new JMSMessage();
				m.destination = "dynamicQueues/example";
				m.type = "Text";
				m.textBody = word;
				jms.SendMessage(m.toIRISObject());
			}
			out = jms;
			break;
		case "kafka":
			handle.set("Servers", "localhost:9092");
			handle.set("ClientID", "example");
			handle.set("GroupID", "example");
			handle.set("Topic", "example");
			handle.set("ReceiveSettings", "{\"pollTimeout\":3000}");
			KafkaOutboundAdapter kafka = new KafkaOutboundAdapter();
			in = start(kafka, new KafkaInboundAdapter(), handle);
			for (String word : words) {
				kafka.SendMessage(new KafkaMessage("example", word, null).toIRISObject());
			}
			out = kafka;
			break;
		case "rabbitmq":
			GatewayContext.getIRIS().setCredentials("rabbitmq", "guest", "guest");
			handle.set("MQHost", "localhost");
			handle.set("MQPort", 5672);
			handle.set("MQVirtualHost", "/");
			handle.set("Credentials", "rabbitmq");
			handle.set("EnableSSL", false);
			handle.set("EnableHostnameVerification", false);
			handle.set("QueueName", "example");
			handle.set("ExchangeName", "example");
			handle.set("BindingKeys", "example");
			RabbitMQOutboundAdapter rabbit = new RabbitMQOutboundAdapter();
			start(rabbit, null, handle);
			rabbit.CreateExchange("example", "direct", false, false);
			rabbit.CreateQueue("example", false, false, false);
			in = start(null, new RabbitMQInboundAdapter(), handle);
			for (String word : words) {
				RabbitMQMessage m = new RabbitMQMessage();
				m.exchange = "example";
				m.routingKey = "example";
				m.setEncodedContent(word, "UTF-8");
				rabbit.SendMessage(m.toIRISObject());
			}
			out = rabbit;
			break;
		case "sqs":
			handle.set("CredentialsFile", "stubs/aws-credentials");
			handle.set("Region", "us-east-1");
			handle.set("Queue", "example");
			handle.set("DeleteAfterReceive", true);
			SQSClient admin = new SQSClient(new SQSSettings("stubs/aws-credentials", null, null, null, "us-east-1"));
			admin.createQueue("example", (String) null);
			admin.close();
			SQSOutboundAdapter sqs = new SQSOutboundAdapter();
			in = start(sqs, new SQSInboundAdapter(), handle);
			for (String word : words) {
				SQSMessage m = new SQSMessage();
				m.queue = "example";
				m.body = word;
				sqs.SendMessage(m.toIRISObject());
			}
			out = sqs;
			break;
		case "sns":
			handle.set("CredentialsFile", "stubs/aws-credentials");
			handle.set("Region", "us-east-1");
			SNSClient topics = new SNSClient(new SNSSettings("stubs/aws-credentials", null, null, null, "us-east-1"));
			String arn = topics.createTopic("example");
			topics.close();
			SNSOutboundAdapter sns = new SNSOutboundAdapter();
			start(sns, null, handle);
			for (String word : words) {
				sns.SendMessage(arn, word, "example");
			}
			sns.OnTearDown();
			List<String> log = Files.readAllLines(Path.of(System.getProperty("run.dir"), "logs", "sns.log"));
			log.subList(log.size() - words.size(), log.size()).forEach(line -> System.out.println("SNS stand-in: " + line));
			return;
		default:
			throw new IllegalArgumentException("Usage: Example jms|kafka|rabbitmq|sqs|sns WORD...");
		}
		out.OnTearDown();
		in.OnTask();
		in.OnTearDown();
	}

	/** Sets the handle and the business host, then calls OnInit on the adapters that are given. */
	private static InboundAdapter start(OutboundAdapter out, InboundAdapter in, IRISObject handle) throws Exception {
		if (out != null) {
			out.irisHandle = handle;
			out.OnInit();
		}
		if (in != null) {
			in.irisHandle = handle;
			in.BusinessHost = message -> {
				System.out.println("ProcessInput: " + describe(message));
				return null;
			};
			in.OnInit();
		}
		return in;
	}

	private static String describe(Object message) throws Exception {
		if (message instanceof JMSMessage) {
			return ((JMSMessage) message).textBody;
		} else if (message instanceof KafkaMessage) {
			return ((KafkaMessage) message).value;
		} else if (message instanceof RabbitMQMessage) {
			return ((RabbitMQMessage) message).getContentString();
		}
		return ((SQSMessage) message).body;
	}
}
