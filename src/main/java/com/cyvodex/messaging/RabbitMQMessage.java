package com.cyvodex.messaging;

import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

public class RabbitMQMessage extends MessagingMessage {
	public static String IRIS_CLASS_NAME = "%External.Messaging.RabbitMQMessage";

	public String exchange;
	public String routingKey;

	public String contentType;
	public String contentEncoding;
	public HashMap<String, String> headers;
	public Integer deliveryMode;
	public Integer priority;
	public String correlationId;
	public String replyTo;
	public String expiration;
	public String messageId;
	public Date timestamp;
	public String type;
	public String userId;
	public String appId;
	public String clusterId;

	/**
	 * Content accumulates here: each setEncodedContent call appends rather than replaces. The
	 * field is transient, so it reaches IRIS only through the stream copies below.
	 */
	private transient ByteArrayOutputStream encodedContent = new ByteArrayOutputStream();

	/**
	 * Gets the message content.
	 *
	 * @return A byte array.
	 */
	public byte[] getContent() {
		// toByteArray returns a new copy on each call, so changing the result leaves the buffer as
		// it was.
		return encodedContent.toByteArray();
	}

	/**
	 * Gets the message converted to a string using the content encoding, or the platform default if none is set.
	 *
	 * @return A string.
	 * @throws UnsupportedEncodingException
	 */
	public String getContentString() throws UnsupportedEncodingException {
		if (this.contentEncoding != null)
		{
			return new String(getContent(), this.contentEncoding);
		}
		else 
		{
			return new String(getContent());
		}
	}

	/**
	 * Sets the message encoded content as a byte array.
	 *
	 * @param content
	 *            The content.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	public void setEncodedContent(byte[] content) throws IOException {
		// Appends to existing content, so two calls concatenate: writing {1} and then {2} gives
		// {1,2}.
		encodedContent.write(content);
	}

	/**
	 * Sets the message encoded content as a string with a specified character set encoding.
	 *
	 * @param content
	 *            The content.
	 * @param encoding
	 *            The character set encoding.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	public void setEncodedContent(String content, String encoding) throws IOException {
		// The encoding is recorded so getContentString decodes with the same charset that produced
		// these bytes.
		this.contentEncoding = encoding;
		encodedContent.write(content.getBytes(encoding));
	}

	@Override
	public String getIRISClassName() {
		return IRIS_CLASS_NAME;
	}

	@Override
	public void toIRISTransient(IRISObject message) throws IOException {
		// A null encodedContent property on the IRIS object skips the copy without error.
		IRISObject stream = (IRISObject)message.getObject("encodedContent");
		if (stream != null) {
			ByteArrayInputStream byteArray = new ByteArrayInputStream(this.encodedContent.toByteArray());
			this.convertJInputStreamToIStream(byteArray, stream);
			return;
		}
		else { // stream is null - do nothing
			return;
		}
	}
	
	@Override
	public void fromIRISTransient(IRISObject message) throws IOException {
		IRISObject stream = (IRISObject)message.getObject("encodedContent");
		if (stream == null) { // stream is null - do nothing
			return;
		}
		else if (stream.getLong("Size") == 0) { // stream size is 0 - nothing to copy
			return;
		}
		else { // stream is not null or empty - write into the content output stream
			// Appends after any content already in the buffer.
			convertIStreamToJOutputStream(stream, encodedContent);
		}
	}
}
