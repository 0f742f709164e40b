package com.cyvodex.messaging;

import com.google.gson.Gson;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base of the messages. A message crosses to an IRIS object of getIRISClassName() and back: its
 * plain fields as one JSON document, its transient fields through the IRIS object's streams in
 * toIRISTransient and fromIRISTransient.
 */
public abstract class MessagingMessage {
  private static final int CHUNK_SIZE = 32000;

  /**
   * Retrieve IRIS class name corresponding to this class
   * 
   * @return IRIS class name
   */
  public abstract String getIRISClassName();

  /**
   * Create the IRIS object of this message.
   * 
   * @return IRIS object holding the fields of this message
   * @throws IOException
   */
  public IRISObject toIRISObject() throws IOException {
    IRISObject o = (IRISObject) GatewayContext.getIRIS().classMethodObject(getIRISClassName(), "%New");
    o.invoke("%JSONImport", new Gson().toJson(this));
    toIRISTransient(o);
    return o;
  }

  /**
   * Create a message of the given type from its IRIS object.
   * 
   * @param o IRIS object made by toIRISObject or by IRIS
   * @param type Message class
   * @return The message
   * @throws IOException
   */
  public static <M extends MessagingMessage> M fromIRISObject(IRISObject o, Class<M> type)
      throws IOException {
    M message = new Gson().fromJson((String) o.invoke("%JSONExportToString"), type);
    message.fromIRISTransient(o);
    return message;
  }

  /**
   * Transform transient fields from this class to fields in IRIS object. None by default.
   */
  public void toIRISTransient(IRISObject o) throws IOException {}

  /**
   * Transform transient fields of this class using fields in IRIS object. None by default.
   */
  public void fromIRISTransient(IRISObject o) throws IOException {}

  /**
   * Append the bytes of a Java input stream to an IRIS stream.
   */
  protected void convertJInputStreamToIStream(InputStream in, IRISObject stream)
      throws IOException {
    byte[] buffer = new byte[CHUNK_SIZE];
    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
      stream.invoke("Write", Arrays.copyOf(buffer, n));
    }
  }

  /**
   * Write the bytes of an IRIS stream, from its start, to a Java output stream.
   */
  protected void convertIStreamToJOutputStream(IRISObject stream, OutputStream out)
      throws IOException {
    stream.invoke("Rewind");
    for (byte[] chunk = (byte[]) stream.invoke("Read", CHUNK_SIZE); chunk != null;
        chunk = (byte[]) stream.invoke("Read", CHUNK_SIZE)) {
      out.write(chunk);
    }
  }
}
