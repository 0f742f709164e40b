/*
 * Exercises the SNS client and outbound adapter against a local SNS service that writes each
 * publish to logs/sns.log under run.dir. Clients are built on each credentials path, from a
 * credentials file, explicit keys, region only, defaults or JSON, and each must create a topic and
 * get back its ARN. published checks the log for a line ending with the expected topic, subject
 * and message. Receiving is unsupported for SNS, which the tests confirm.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.sns.model.NotFoundException;
import com.cyvodex.enslib.sns.SNSOutboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SNSTest {
  /**
   * Path of the credentials file that the file-based settings and the adapter's CredentialsFile
   * read.
   */
  static final String CREDENTIALS = "stubs/aws-credentials";

  /** The stand-in server logs each publish as a line naming its topic, subject and message. */
  static boolean published(String arn, String subject, String message) throws Exception {
    // A publish without a subject logs the subject as null, so callers pass "null" to match it.
    String line = " topic=" + arn + " subject=" + subject + " message=" + message;
    return Files.readAllLines(Path.of(System.getProperty("run.dir"), "logs/sns.log")).stream()
        .anyMatch(l -> l.endsWith(line));
  }

  static String name() {
    return "t" + UUID.randomUUID();
  }

  @Test
  void clientsOnEachCredentialsPath() throws Exception {
    MessagingClient c = MessagingClient.createClient(new SNSSettings(CREDENTIALS, null, null, null, null));
    assertInstanceOf(SNSClient.class, c);
    String n = name();
    // The ARN is built from the service's region and account followed by the topic name.
    assertEquals("arn:aws:sns:us-east-1:000000000000:" + n, ((SNSClient) c).createTopic(n));
    // Creating a topic again gives the same ARN.
    for (SNSSettings s : new SNSSettings[] {new SNSSettings(null, "a", "s", "token", "eu-west-1"),
        new SNSSettings(null, null, null, null, "eu-west-1"), new SNSSettings()}) {
      assertEquals("arn:aws:sns:us-east-1:000000000000:" + n, new SNSClient(s).createTopic(n));
    }
    // Keys given only in JSON must still give a working client.
    assertNotNull(new SNSClient("{\"accessKey\":\"a\",\"secretKey\":\"s\"}").createTopic(n));
    c.close();
  }

  @Test
  void publishWithAndWithoutSubjectThenDelete() throws Exception {
    SNSClient client = new SNSClient(new SNSSettings(CREDENTIALS, null, null, null, null));
    String n = name();
    // createQueueOrTopic makes the topic; createTopic on the same name then gives its ARN.
    client.createQueueOrTopic(n, null);
    String arn = client.createTopic(n);
    client.sendMessage(arn, "plain", null);
    client.sendMessage(arn, "with subject", "subj");
    client.sendMessage(new SNSMessage(arn, "typed", null));
    client.sendMessage(new SNSMessage(arn, "via host", "h").toIRISObject());
    assertTrue(published(arn, "null", "plain") && published(arn, "subj", "with subject")
        && published(arn, "null", "typed") && published(arn, "h", "via host"));
    client.deleteTopic(arn);
    // After deletion, publishing to the ARN fails with the service's NotFoundException.
    assertThrows(NotFoundException.class, () -> client.sendMessage(arn, "gone", null));
    String other = client.createTopic(name());
    client.deleteQueueOrTopic(other);
    assertThrows(NotFoundException.class, () -> client.sendMessage(other, "gone", null));
    // SNS only publishes, so both receive forms are refused.
    assertThrows(UnsupportedOperationException.class, () -> client.receiveMessage(n, null));
    assertThrows(UnsupportedOperationException.class, () -> client.receiveMessageList(n, null));
    client.close();
  }

  @Test
  void outboundAdapterAsTheHostDrivesIt() throws Exception {
    IRISObject handle = new IRISObject("Adapter");
    handle.set("CredentialsFile", CREDENTIALS);
    handle.set("Region", "us-east-1");
    // The adapter reads its credentials file and region from the handle in OnInit.
    SNSOutboundAdapter out = new SNSOutboundAdapter();
    out.irisHandle = handle;
    out.OnInit();
    // The topic is made with a default-settings client, and the adapter publishes to it by ARN.
    String arn = new SNSClient(new SNSSettings()).createTopic(name());
    out.SendMessage(arn, "one", "s1");
    out.SendMessage(new SNSMessage(arn, "two", null));
    out.SendMessage(new SNSMessage(arn, "three", "s3").toIRISObject());
    out.OnTearDown();
    // Each SendMessage form must log its subject and message, with null for the message sent
    // without a subject.
    assertTrue(published(arn, "s1", "one") && published(arn, "null", "two") && published(arn, "s3", "three"));
  }
}
