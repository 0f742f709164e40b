package com.cyvodex.messaging;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.OverLimitException;
import com.amazonaws.services.sqs.model.QueueDeletedRecentlyException;
import com.amazonaws.services.sqs.model.QueueNameExistsException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues are addressed by name, and each operation resolves the name to a URL with an extra
 * request.
 */
public class SQSClient implements MessagingClient {
	static final String AWS_DEFAULT_REGION = "us-east-1";
	private AmazonSQS sqs;

	/**
	 * Creates a client with the settings provided.
	 *
	 * @param settingsJson
	 *            JSON settings.
	 * @throws Exception
	 *             If invalid settings are provided.
	 */
	public SQSClient(String settingsJson) throws Exception {
		this(Settings.fromJson(settingsJson, SQSSettings.class));
	}

	/**
	 * Creates a client with the settings provided.
	 *
	 * @param settings
	 *            Settings.
	 * @throws Exception
	 *             If invalid settings are provided.
	 */
	public SQSClient(SQSSettings settings) throws Exception {
		// where to find the AWS credentials is based on the settings provided
		if (settings.credentialsFile != null) { // use a local credentials file
			// Same credential precedence as SNSClient: file with its "default" profile, then keys,
			// then region, then SDK defaults.
			AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(settings.credentialsFile,
					"default");
			sqs = AmazonSQSClientBuilder.standard().withCredentials(awsCredentialsProvider)
					.withRegion(settings.region == null ? AWS_DEFAULT_REGION : settings.region).build();
		} else if ((settings.accessKey != null) && (settings.secretKey != null)) { // use an access key and secret (and
																					// possible session token)
			AWSCredentials credentials = settings.sessionToken == null
					? new BasicAWSCredentials(settings.accessKey, settings.secretKey)
					: new BasicSessionCredentials(settings.accessKey, settings.secretKey, settings.sessionToken);
			sqs = AmazonSQSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))
					.withRegion(settings.region == null ? AWS_DEFAULT_REGION : settings.region).build();
		} else if (settings.region != null) { // use the default credentials with the given region
			sqs = AmazonSQSClientBuilder.standard().withRegion(settings.region).build();
		} else { // use the default configuration
			// Whatever branch runs, the listQueues call below makes bad credentials or region fail
			// in the constructor rather than on first use.
			sqs = AmazonSQSClientBuilder.standard().build();
		}

		// try to list the queues to get a quick validation; a client that fails it is shut down
		try {
			sqs.listQueues();
		} catch (RuntimeException e) {
			sqs.shutdown();
			throw e;
		}
	}

	/**
	 * Sends a message to SQS.
	 *
	 * @param message
	 *            IRIS message options.
	 * @throws Exception
	 *             If an exception occurs.
	 */
	@Override
	public void sendMessage(IRISObject message) throws Exception, InvalidMessageContentsException,
			UnsupportedOperationException {
            // Maps the IRIS object's properties into an SQSMessage and sends it through the typed
            // overload.
            SQSMessage msg = MessagingMessage.fromIRISObject(message, SQSMessage.class);
            sendMessage(msg);
    }

	/**
	 * Receives a message from SQS.
	 *
	 * @param queueName
	 *            The name of the queue.
	 * @param parameters
	 *            JSON parameters (SQS settings).
	 * @return IRIS list of IRIS messages.
	 * @throws OverLimitException
	 *             If over the limit.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	@Override
	public IRISObject receiveMessage(String queueName, String parameters) throws OverLimitException, IOException {
		IRIS iris = GatewayContext.getIRIS();
		// Results go into an IRIS %Library.ListOfObjects, which stays empty when nothing was
		// received.
		IRISObject messages = (IRISObject) iris.classMethodObject("%Library.ListOfObjects", "%New");

        List<SQSMessage> sqsMessages = receiveMessageList(queueName, parameters); 

        for(SQSMessage m : sqsMessages) {
            IRISObject message = m.toIRISObject();
            messages.invoke("Insert", message);
        }

		return messages;
	}

	/**
	 * Creates a queue.
	 *
	 * @param queueName
	 *            The name of the queue to create.
	 * @param queueSettings
	 *            The settings of the queue or topic.
	 * @throws Exception
	 *             If a settings exception occurs.
	 */
	@Override
	public void createQueueOrTopic(String queueName, String queueSettings) throws Exception {
		createQueue(queueName, queueSettings);
	}

	/**
	 * Deletes a queue.
	 *
	 * @param queueName
	 *            The name of the queue to delete.
	 * @throws Exception
	 *             If a queue exception occurs.
	 */
	@Override
	public void deleteQueueOrTopic(String queueName) throws Exception {
		deleteQueue(queueName);
	}

    /**
     * Closes all resources used by the client.
     */
	@Override
	public void close() {
		if (sqs != null) {
			sqs.shutdown();
		}
	}

	/**
	 * Sends an SQS message.
	 *
	 * @param message
	 *            The message.
	 * @throws Exception
	 *             If invalid options are set.
	 * @throws InvalidMessageContentsException
	 *             If the message contents are invalid.
	 */
	@Override
	public <M extends MessagingMessage> void sendMessage(M message)
			throws Exception, InvalidMessageContentsException, UnsupportedOperationException {
        SQSMessage msg = (SQSMessage) message;

		// Each send makes three requests: URL lookup, attribute fetch and the send itself. "All"
		// makes FifoQueue and ContentBasedDeduplication present when the queue has them.
		String queueUrl = sqs.getQueueUrl(msg.queue).getQueueUrl();
		SendMessageRequest sendMessageRequest = new SendMessageRequest().withQueueUrl(queueUrl).withMessageBody(msg.body);

		Map<String, String> queueAttributes = sqs.getQueueAttributes(queueUrl, Arrays.asList("All")).getAttributes();
		boolean fifo = false;
		boolean deduplication = false;
		// On standard queues these attributes are absent, so both flags stay false.
		if (queueAttributes.containsKey("FifoQueue")) {
			fifo = Boolean.parseBoolean(queueAttributes.get("FifoQueue"));
		}
		if (queueAttributes.containsKey("ContentBasedDeduplication")) {
			deduplication = Boolean.parseBoolean(queueAttributes.get("ContentBasedDeduplication"));
		}
		// FIFO handling needs both a ".fifo" name and the FifoQueue attribute. An empty groupID
		// counts as missing.
		if (msg.queue.contains(".fifo") && fifo) {
			if ((msg.groupID == null) || msg.groupID.isEmpty()) {
				throw new Exception("GroupID must be provided with FIFO queues.");
			}
			sendMessageRequest.setMessageGroupId(msg.groupID);
			// Without content-based deduplication the queue needs an ID; with it, a given ID is
			// still sent.
			if ((msg.deduplicationID == null) || msg.deduplicationID.isEmpty()) {
				if (!deduplication) {
					throw new Exception("DeduplicationID must be provided with FIFO queues.");
				}
			} else {
				sendMessageRequest.setMessageDeduplicationId(msg.deduplicationID);
			}
		}
		// A null list sends no attributes, while an empty list sends an empty map.
		if (msg.messageAttributes != null) {
			Map<String, MessageAttributeValue> messageAttributes = new HashMap<String, MessageAttributeValue>();
			for (SQSMessageAttribute attribute : msg.messageAttributes) {
				MessageAttributeValue value = new MessageAttributeValue();
				value.setDataType(attribute.dataType);
				value.setStringValue(attribute.stringValue);

				// Wrap the array as a ByteBuffer for Amazon SQS.
				byte[] binary = attribute.getBinaryValue();
				// Attributes without binary content leave the binary value unset.
				if (binary != null) {
					value.setBinaryValue(ByteBuffer.wrap(binary));
				}

				// With duplicate keys, the later attribute replaces the earlier one.
				messageAttributes.put(attribute.key, value);
			}
			sendMessageRequest.setMessageAttributes(messageAttributes);
		}
		sqs.sendMessage(sendMessageRequest);
	}

	/**
	 * Receives a message from SQS.
	 *
	 * @param queueName
	 *            The name of the queue.
	 * @param parameters
	 *            JSON parameters (SQS settings).
	 * @return List of SQS messages.
	 * @throws OverLimitException
	 *             If over the limit.
	 */
	@Override
	public <M extends MessagingMessage> List<M> receiveMessageList(String queueName, String parameters)
			throws OverLimitException {
		// An unknown queue name throws here, before any receive request.
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();

		SQSReceiveSettings settings;
		// Null or empty parameters use the defaults: up to 10 messages, 1 second wait, 1 second
		// visibility timeout.
		if (parameters == null || parameters.isEmpty()) {
			settings = new SQSReceiveSettings();
		} else {
			settings = Settings.fromJson(parameters, SQSReceiveSettings.class);
		}

		ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl)
				.withMaxNumberOfMessages(settings.maxNumberOfMessages).withMessageAttributeNames("All");
		receiveMessageRequest.setWaitTimeSeconds(settings.waitTimeSeconds);
		// A received message becomes visible to other receivers again once this timeout passes,
		// unless it is deleted first.
		receiveMessageRequest.setVisibilityTimeout(settings.visibilityTimeout);

		List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();

        ArrayList<SQSMessage> sqsMessages = new ArrayList<SQSMessage>();

		for(Message m : messages) {
            SQSMessage sqsMessage = new SQSMessage();
            sqsMessage.queue = queueName;
            sqsMessage.body = m.getBody();
            sqsMessage.messageID = m.getMessageId();
            // The receipt handle, not the message ID, is what deleteMessage needs.
            sqsMessage.receiptHandle = m.getReceiptHandle();
            Map<String, MessageAttributeValue> messageAttributes = m.getMessageAttributes();
            if (messageAttributes != null) {
                sqsMessage.messageAttributes = new ArrayList<SQSMessageAttribute>();
                messageAttributes.forEach((key, value) -> {
                    SQSMessageAttribute attribute = new SQSMessageAttribute();
                    attribute.key = key;
                    attribute.dataType = value.getDataType();
                    attribute.stringValue = value.getStringValue();
                    ByteBuffer binary = value.getBinaryValue();
                    if (binary != null) {
                        // Stored through setBinaryValue, so it is held as Base64 text.
                        attribute.setBinaryValue(binary.array());
                    }
                    sqsMessage.messageAttributes.add(attribute);
                });
            }
            sqsMessages.add(sqsMessage);
        }

		// Unchecked cast: the elements are always SQSMessage, so a caller expecting another M gets
		// ClassCastException on use.
		return (List<M>) (List) sqsMessages;
	}

	/**
	 * Deletes a message from SQS.
	 *
	 * @param queueName
	 *            The name of the queue.
	 * @param receiptHandle
	 *            The receipt handle.
	 */
	public void deleteMessage(String queueName, String receiptHandle) {
		// receiptHandle comes from a message returned by receiveMessageList.
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		sqs.deleteMessage(queueUrl, receiptHandle);
	}

	/**
	 * Creates an SQS queue.
	 *
	 * @param queueName
	 *            The name of the queue.
	 * @param queueSettings
	 *            JSON queue settings (SQS settings).
	 */
	public void createQueue(String queueName, String queueSettings) {
		SQSQueueSettings parameters;
		// Only null selects the defaults. An empty string is passed to Settings.fromJson.
		if (queueSettings == null) {
			parameters = new SQSQueueSettings();
		} else {
			parameters = Settings.fromJson(queueSettings, SQSQueueSettings.class);
		}
		createQueue(queueName, parameters);
	}

	/**
	 * Creates an SQS queue.
	 *
	 * @param queueName
	 *            The name of the queue.
	 * @param parameters
	 *            SQS queue parameters.
	 */
	public void createQueue(String queueName, SQSQueueSettings parameters)
			throws QueueDeletedRecentlyException, QueueNameExistsException {
		// The name alone decides the queue type. Any name containing ".fifo" forces FIFO with
		// content-based deduplication, overriding the caller's values. This mutates the passed
		// parameters object.
		if (queueName.contains(".fifo")) {
			parameters.FifoQueue = true;
			parameters.ContentBasedDeduplication = true;
		} else {
			// Other names have both values cleared, discarding any the caller set.
			parameters.FifoQueue = null;
			parameters.ContentBasedDeduplication = null;
		}

		CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName).withAttributes(parameters.toMap());
		sqs.createQueue(createQueueRequest);
	}

	/**
	 * Deletes an SQS queue with the specified name.
	 *
	 * @param queueName
	 *            The name of the queue.
	 */
	public void deleteQueue(String queueName) {
		// Resolves the name first, so an unknown name throws before the delete.
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		sqs.deleteQueue(queueUrl);
	}
}
