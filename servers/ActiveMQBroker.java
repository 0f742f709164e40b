// Starts the loopback JMS test broker for servers/start: ActiveMQ on tcp://127.0.0.1:61616, in memory,
// accepting only the user and password given on the command line.
import java.util.List;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

public class ActiveMQBroker {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.setPlugins(new BrokerPlugin[] {
				new SimpleAuthenticationPlugin(List.of(new AuthenticationUser(args[0], args[1], "users"))) });
		broker.start();
		broker.waitUntilStopped();
	}
}
