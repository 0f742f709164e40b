/*
 * Wraps an SNSClient as an outbound adapter. OnInit reads CredentialsFile and Region from
 * irisHandle into SNSSettings and builds the client. Each SendMessage overload hands its message
 * straight to that client, and OnTearDown closes it.
 */
package com.cyvodex.enslib.sns;

import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.SNSClient;
import com.cyvodex.messaging.SNSMessage;
import com.cyvodex.messaging.SNSSettings;

public class SNSOutboundAdapter extends OutboundAdapter {
    private SNSSettings settings;
    private SNSClient snsClient;

    /**
     * Must run before any SendMessage, because until then snsClient is null.
     */
    public void OnInit() throws Exception {
        this.settings = new SNSSettings();
        this.settings.credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        this.settings.region = (String) this.irisHandle.get("Region");
        this.snsClient = new SNSClient(this.settings);
    }

    public void OnTearDown() throws Exception {
        // The null check lets teardown run even when OnInit failed before the client was built.
        if (this.snsClient != null) {
            this.snsClient.close();
        }
    }

    public void SendMessage(IRISObject message) throws Exception {
        this.snsClient.sendMessage(message);
    }

    public void SendMessage(SNSMessage message) {
        this.snsClient.sendMessage(message);
    }

    /**
     * Sends raw text with a subject to a topic given by its ARN, without building an SNSMessage.
     */
    public void SendMessage(String topicARN, String message, String subject) {
        this.snsClient.sendMessage(topicARN, message, subject);
    }
}
