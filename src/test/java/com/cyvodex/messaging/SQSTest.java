/*
 * Exercises SQSClient and the SQS adapters against SQS, reached with the AWS profile file under
 * stubs. Each case uses fresh queue names, so runs do not share queues. The helpers build the
 * client, messages and queues. The tests cover each way of giving credentials; creating and
 * deleting standard and FIFO queues with their group and deduplication ID rules; message
 * attributes and deletion by receipt handle; the host-object form of send and receive; and the
 * outbound and inbound adapters driven as the host drives them.
 */
package com.cyvodex.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.cyvodex.enslib.sqs.SQSInboundAdapter;
import com.cyvodex.enslib.sqs.SQSOutboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SQSTest {
  /**
   * Path of the AWS profile file; the strict FIFO queue below also reads its default profile from
   * it.
   */
  static final String CREDENTIALS = "stubs/aws-credentials";

  static SQSClient client() throws Exception {
    // Only the profile file is set; the access key, secret key, session token and region are all
    // passed as null.
    return new SQSClient(new SQSSettings(CREDENTIALS, null, null, null, null));
  }

  static SQSMessage message(String queue, String body) {
    SQSMessage m = new SQSMessage();
    m.queue = queue;
    m.body = body;
    return m;
  }

  static String queue(String suffix) {
    // A random UUID keeps names apart across runs; the suffix lets a caller append .fifo, which
    // SQS requires on the name of a FIFO queue.
    return "q" + UUID.randomUUID() + suffix;
  }

  static String created(SQSClient client) {
    String q = queue("");
    // The cast selects the createQueue overload that takes a String of attributes.
    client.createQueue(q, (String) null);
    return q;
  }

  @Test
  void clientsOnEachCredentialsPath() throws Exception {
    // Only this call checks the type returned; the other lines just build and close a client from
    // a JSON string, from explicit keys with a session token, from a region alone, and from empty
    // settings.
    assertInstanceOf(SQSClient.class, MessagingClient.createClient(new SQSSettings(CREDENTIALS, null, null, null, "eu-west-1")));
    new SQSClient("{\"accessKey\":\"a\",\"secretKey\":\"s\"}").close();
    new SQSClient(new SQSSettings(null, "a", "s", "token", "eu-west-1")).close();
    new SQSClient(new SQSSettings(null, null, null, null, "eu-west-1")).close();
    new SQSClient(new SQSSettings()).close();
  }

  @Test
  void queuesAreCreatedWithTheirAttributesAndDeleted() throws Exception {
    SQSClient client = client();
    String standard = queue(""), other = queue(""), fifo = queue(".fifo");
    client.createQueueOrTopic(standard, null);
    // The FifoQueue attribute goes to a name without .fifo; the send below shows that this queue
    // still takes a message with no group ID.
    client.createQueue(other, "{\"FifoQueue\":true}");
    client.createQueue(fifo, (String) null);
    client.sendMessage(message(other, "a standard queue needs no group"));

    SQSMessage noGroup = message(fifo, "f");
    // A .fifo queue from createQueue rejects a message without groupID, with exactly this message;
    // once the group is set, the send succeeds with no deduplication ID.
    assertEquals("GroupID must be provided with FIFO queues.",
        assertThrows(Exception.class, () -> client.sendMessage(noGroup)).getMessage());
    noGroup.groupID = "g";
    client.sendMessage(noGroup);
    assertEquals("f", client.<SQSMessage>receiveMessageList(fifo, null).get(0).body);
    // A FIFO queue made elsewhere without content-based deduplication needs the ID, and gets it.
    String strict = queue(".fifo");
    // Made with the SDK directly, so that createQueue's own handling of attributes does not apply
    // to this queue.
    AmazonSQSClientBuilder.standard().withCredentials(new ProfileCredentialsProvider(CREDENTIALS, "default"))
        .withRegion("us-east-1").build().createQueue(new CreateQueueRequest(strict).addAttributesEntry("FifoQueue", "true"));
    SQSMessage strictMessage = message(strict, "s");
    strictMessage.groupID = "g";
    assertEquals("DeduplicationID must be provided with FIFO queues.",
        assertThrows(Exception.class, () -> client.sendMessage(strictMessage)).getMessage());
    strictMessage.deduplicationID = "d";
    client.sendMessage(strictMessage);
    assertEquals("s", client.<SQSMessage>receiveMessageList(strict, null).get(0).body);

    // One queue goes through each delete method; receiving from either afterwards must raise
    // QueueDoesNotExistException.
    client.deleteQueueOrTopic(standard);
    client.deleteQueue(fifo);
    assertThrows(QueueDoesNotExistException.class, () -> client.receiveMessageList(standard, null));
    assertThrows(QueueDoesNotExistException.class, () -> client.receiveMessageList(fifo, null));
    client.close();
  }

  @Test
  void sendReceiveAttributesAndDelete() throws Exception {
    SQSClient client = client();
    String q = created(client);
    SQSMessage m = message(q, "body");
    // A String attribute and a Binary one; after the receive, the binary value is compared byte
    // for byte through getBinaryValue.
    m.messageAttributes = new ArrayList<>(List.of(new SQSMessageAttribute("s", "String", "text"),
        new SQSMessageAttribute("b", "Binary", new byte[] {1, 2, 3})));
    client.sendMessage(m);
    client.sendMessage(message(q, "kept"));
    // Up to 10 messages per receive, a wait of at most 1 s, and a 1 s visibility timeout, so that
    // the messages left undeleted come back for the second receive.
    String settings = "{\"maxNumberOfMessages\":10,\"waitTimeSeconds\":1,\"visibilityTimeout\":1}";
    List<SQSMessage> got = client.receiveMessageList(q, settings);
    assertEquals(2, got.size());
    // A standard queue does not keep order, so the sent message is picked out by its body.
    SQSMessage r = got.get(0).body.equals("body") ? got.get(0) : got.get(1);
    assertNotNull(r.messageID);
    assertEquals(2, r.messageAttributes.size());
    for (SQSMessageAttribute a : r.messageAttributes) {
      if (a.key.equals("s")) {
        assertEquals("String text", a.dataType + " " + a.stringValue);
      } else {
        assertArrayEquals(new byte[] {1, 2, 3}, a.getBinaryValue());
      }
    }
    client.deleteMessage(q, r.receiptHandle);
    // 1.5 s outlasts the 1 s visibility timeout, so "kept" is visible again while the deleted
    // message stays gone.
    Thread.sleep(1500);
    got = client.receiveMessageList(q, settings);
    assertEquals(List.of("kept"), List.of(got.get(0).body));
    assertEquals(1, got.size());
    client.close();
  }

  @Test
  void hostFacingPair() throws Exception {
    SQSClient client = client();
    String q = created(client);
    // The host-object form of the message goes out, and the receive gives a host list numbered
    // from 1, read with Count and GetAt.
    client.sendMessage(message(q, "via host").toIRISObject());
    IRISObject list = client.receiveMessage(q, null);
    assertEquals(1L, list.invoke("Count"));
    assertEquals("via host",
        MessagingMessage.fromIRISObject((IRISObject) list.invoke("GetAt", 1), SQSMessage.class).body);
    client.close();
  }

  @Test
  void adaptersAsTheHostDrivesThem() throws Exception {
    SQSClient client = client();
    String q = created(client);
    // The handle carries the adapters' settings as the host would set them; its 1 s visibility
    // timeout lets messages from a pass that does not delete come back.
    IRISObject handle = new IRISObject("Adapter");
    handle.set("CredentialsFile", CREDENTIALS);
    handle.set("Region", "us-east-1");
    handle.set("Queue", q);
    handle.set("ReceiveSettings", "{\"visibilityTimeout\":1}");
    SQSOutboundAdapter out = new SQSOutboundAdapter();
    out.irisHandle = handle;
    out.OnInit();
    out.SendMessage(message(q, "one"));
    out.SendMessage(message(q, "two").toIRISObject());
    out.OnTearDown();

    // The first pass receives both messages without deleting them; after 1.5 s they are visible
    // again, and the second pass receives and deletes them, so the queue ends empty.
    for (boolean delete : new boolean[] {false, true}) {
      handle.set("DeleteAfterReceive", delete);
      assertEquals(2, Host.onTask(new SQSInboundAdapter(), handle).size());
      Thread.sleep(1500);
    }
    assertTrue(client.receiveMessageList(q, null).isEmpty());
    client.close();
  }
}
