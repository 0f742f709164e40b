/*
 * Polls an SQS queue and feeds each received message to the business host. OnInit reads
 * credentials, region, queue name, delete flag and receive settings from irisHandle and builds the
 * client. Each OnTask call fetches one batch with receiveMessageList and passes every non-null
 * message to ProcessInput, deleting it afterward when the flag is set. OnTearDown closes the
 * client.
 */
package com.cyvodex.enslib.sqs;

import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.messaging.SQSClient;
import com.cyvodex.messaging.SQSMessage;
import com.cyvodex.messaging.SQSSettings;

import java.util.List;

public class SQSInboundAdapter extends InboundAdapter {
    private SQSSettings settings;
    private SQSClient sqsClient;
    private String queue;
    private Boolean deleteAfterReceive;
    /**
     * Passed unchanged as the second argument of receiveMessageList on every poll.
     */
    private String receiveSettings;

    public void OnInit() throws Exception {
        this.settings = new SQSSettings();
        this.settings.credentialsFile = this.irisHandle.getString("CredentialsFile");
        this.settings.region = this.irisHandle.getString("Region");
        this.queue = (String) this.irisHandle.get("Queue");
        this.deleteAfterReceive = this.irisHandle.getBoolean("DeleteAfterReceive");
        this.receiveSettings = this.irisHandle.getString("ReceiveSettings");
        this.sqsClient = new SQSClient(this.settings);
        this.LOGINFO("Initialized Amazon SQS");
    }

    public void OnTearDown() throws Exception {
        if (this.sqsClient != null) {
            this.sqsClient.close();
        }
    }

    public void OnTask() throws Exception {
        List<SQSMessage> sqsMessages = this.sqsClient.receiveMessageList(this.queue, this.receiveSettings);
        for (SQSMessage message : sqsMessages) {
            if (message != null) {
                this.BusinessHost.ProcessInput(message);
                // Deletion happens only after ProcessInput returns, so a message whose processing
                // throws is not deleted and the rest of the batch is skipped.
                if (this.deleteAfterReceive) {
                    // The receipt handle from this receive identifies the message to delete.
                    this.sqsClient.deleteMessage(this.queue, message.receiptHandle);
                }
            }
        }
    }
}
