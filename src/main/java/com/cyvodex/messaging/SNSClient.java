package com.cyvodex.messaging;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.cyvodex.jdbc.IRISObject;

import java.util.List;

/**
 * Publish-only client: both receive methods throw UnsupportedOperationException.
 */
public class SNSClient implements MessagingClient {
	static final String AWS_DEFAULT_REGION = "us-east-1";
	private AmazonSNS sns;

	/**
	 * Constructs a client with the settings provided.
	 *
	 * @param settingsJson
	 *            JSON settings.
	 * @throws Exception
	 *             If settings are invalid.
	 */
	public SNSClient(String settingsJson) throws Exception {
		this(Settings.fromJson(settingsJson, SNSSettings.class));
	}

	/**
	 * Constructs a client with the settings provided.
	 *
	 * @param settings
	 *            Settings.
	 * @throws Exception
	 *             If settings are invalid.
	 */
	public SNSClient(SNSSettings settings) throws Exception {
		// where to find the AWS credentials is based on the settings provided
		if (settings.credentialsFile != null) { // use a local credentials file
			// A credentials file takes precedence over keys, and only its "default" profile is
			// read. A missing region falls back to us-east-1.
			AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(settings.credentialsFile,
					"default");
			sns = AmazonSNSClientBuilder.standard().withCredentials(awsCredentialsProvider)
					.withRegion(settings.region == null ? AWS_DEFAULT_REGION : settings.region).build();
		} else if ((settings.accessKey != null) && (settings.secretKey != null)) { // use an access key and secret (and
																					// possible session token)
			AWSCredentials credentials = settings.sessionToken == null
					? new BasicAWSCredentials(settings.accessKey, settings.secretKey)
					: new BasicSessionCredentials(settings.accessKey, settings.secretKey, settings.sessionToken);
			// Needs both accessKey and secretKey, because either one alone falls through to the
			// next branches. A sessionToken switches to session credentials.
			sns = AmazonSNSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))
					.withRegion(settings.region == null ? AWS_DEFAULT_REGION : settings.region).build();
		} else if (settings.region != null) { // use the default credentials with the given region
			// The SDK's default credential lookup is used, but with the given region.
			sns = AmazonSNSClientBuilder.standard().withRegion(settings.region).build();
		} else { // use the default configuration
			// Both region and credentials come from SDK defaults. AWS_DEFAULT_REGION is not
			// applied on this path.
			sns = AmazonSNSClientBuilder.standard().build();
		}
	}

	/**
	 * Sends a message to SNS.
	 *
	 * @param message
	 *            IRIS message options.
	 * @throws Exception
	 *             If an exception occurs.
	 */
	@Override
	public void sendMessage(IRISObject message) throws Exception {
        SNSMessage msg = MessagingMessage.fromIRISObject(message, SNSMessage.class);
        sendMessage(msg);
	}

	/**
	 * Creates a topic.
	 *
	 * @param topicName
	 *            The name of the topic to create.
	 * @param topicSettings
	 *            The settings of the queue or topic.
	 * @throws Exception
	 *             If an exception occurs.
	 */
	@Override
	public void createQueueOrTopic(String topicName, String topicSettings) throws Exception {
        // topicSettings is ignored, and the ARN returned by createTopic is dropped.
        createTopic(topicName);
	}

	/**
	 * Deletes a topic.
	 *
	 * @param topicARN
	 *            The Amazon resource name of the topic.
	 * @throws Exception
	 *             If an exception occures.
	 */
	@Override
	public void deleteQueueOrTopic(String topicARN) throws Exception {
        // Expects a topic ARN, not the name passed to createQueueOrTopic.
        deleteTopic(topicARN);
	}

    /**
     * Receive a message from SNS. Not supported.
     * 
     * @param topicName
     * @param parameters
     * @return Message.
     * @throws Exception
     */
    @Override
    public IRISObject receiveMessage(String topicName, String parameters) throws Exception {
		throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Closes all resources used by the client.
     */
    @Override
    public void close() throws Exception {
		if (sns != null) {
			// After shutdown the SDK client can't be used for further calls.
			sns.shutdown();
		}
    }

	/**
	 * Sends a message to SNS.
	 * 
	 * @param message
	 *            Message.
	 */
    @Override
	public <M extends MessagingMessage> void sendMessage(M message) {
        // Any message that is not an SNSMessage throws ClassCastException.
        SNSMessage msg = (SNSMessage) message;
		sendMessage(msg.topicARN, msg.message, msg.subject);
	}

	@Override
	public <M extends MessagingMessage> List<M> receiveMessageList(String topicName, String parameters) throws Exception {
		throw new UnsupportedOperationException("Not supported.");
	}
    
	/**
	 * Creates an Amazon SNS topic, using the specified topic name.
	 *
	 * @param topicName
	 *            Topic name.
	 * @return Amazon resource name for the topic.
	 */
	public String createTopic(String topicName) {
		// The ARN is what sendMessage and deleteTopic take, not the name.
		CreateTopicResult result = sns.createTopic(topicName);
		return result.getTopicArn();
	}

	/**
	 * Deletes a topic.
	 *
	 * @param topicARN
	 *            The Amazon resource name of the topic.
	 */
	public void deleteTopic(String topicARN) {
		sns.deleteTopic(topicARN);
	}

	/**
	 * Sends a message to SNS.
	 * 
	 * @param topicARN
	 *            String for the Amazon resource name of the SNS topic to use.
	 * @param message
	 *            The String to publish.
	 * @param subject
	 *            The subject of the message. May be null.
	 */
	public void sendMessage(String topicARN, String message, String subject) {
		// Only null omits the subject. An empty string still goes through the three-argument
		// publish.
		if (subject == null) {
			sns.publish(topicARN, message);
		} else {
			sns.publish(topicARN, message, subject);
		}
	}
}
