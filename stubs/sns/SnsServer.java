/*
 * Stand-in for the Amazon SNS service (not part of the library; no served package runs an SNS
 * server). It answers the query API's CreateTopic, DeleteTopic and Publish over plain HTTP on
 * loopback, behind the TLS front of servers/start, as one regional endpoint: topics are kept, the ARN
 * is made from its region and the topic name, and each publish is appended as one line to the log.
 * Usage: java stubs/sns/SnsServer.java PORT REGION LOGFILE
 */
package sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SnsServer {
	private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

	private final Set<String> topics = ConcurrentHashMap.newKeySet();
	private final String region;
	private final Path log;

	SnsServer(String region, Path log) {
		this.region = region;
		this.log = log;
	}

	public static void main(String[] args) throws IOException {
		SnsServer sns = new SnsServer(args[1], Path.of(args[2]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", sns::handle);
		server.start();
	}

	/**
	 * Every request is served without checking a signature or credentials, unlike SNS, which
	 * rejects requests not signed with valid AWS credentials.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String action = form.getOrDefault("Action", "");
		String arn = form.get("TopicArn");
		switch (action) {
		case "CreateTopic":
			// The account part of the ARN is fixed here, where SNS uses the caller's account; a
			// missing Name yields an ARN ending in null rather than an error.
			arn = "arn:aws:sns:" + region + ":000000000000:" + form.get("Name");
			topics.add(arn);
			reply(exchange, 200, action, "<TopicArn>" + arn + "</TopicArn>");
			break;
		case "DeleteTopic":
			topics.remove(arn);
			reply(exchange, 200, action, null);
			break;
		case "Publish":
			if (arn == null || !topics.contains(arn)) {
				error(exchange, 404, "NotFound", "Topic does not exist");
				break;
			}
			String id = UUID.randomUUID().toString();
			String line = "Publish " + id + " topic=" + arn + " subject=" + form.get("Subject") + " message="
					+ form.get("Message") + "\n";
			Files.writeString(log, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			System.out.print(line);
			reply(exchange, 200, action, "<MessageId>" + id + "</MessageId>");
			break;
		// Every other action, such as Subscribe, gets InvalidAction here, though SNS serves it.
		default:
			error(exchange, 400, "InvalidAction", "Unsupported action " + action);
		}
	}

	private static void reply(HttpExchange exchange, int status, String action, String result) throws IOException {
		send(exchange, status, "<" + action + "Response xmlns=\"" + NS + "\">"
				+ (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
				+ action + "Response>");
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		send(exchange, status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code
				+ "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ErrorResponse>");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
