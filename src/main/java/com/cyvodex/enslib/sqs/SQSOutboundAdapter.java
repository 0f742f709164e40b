/*
 * Outbound adapter that builds an SQSClient in OnInit from the CredentialsFile and Region values
 * on irisHandle. It forwards both SendMessage overloads to that client and closes it in
 * OnTearDown.
 */
package com.cyvodex.enslib.sqs;

import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.messaging.SQSClient;
import com.cyvodex.messaging.SQSMessage;
import com.cyvodex.messaging.SQSSettings;

public class SQSOutboundAdapter extends OutboundAdapter {
    private SQSSettings settings;
    private SQSClient sqsClient;

    public void OnInit() throws Exception {
        this.settings = new SQSSettings();
        this.settings.credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        this.settings.region = (String) this.irisHandle.get("Region");
        this.sqsClient = new SQSClient(this.settings);
        this.LOGINFO("Initialized Amazon SQS");
    }

    public void OnTearDown() throws Exception {
        // The null check lets teardown run after an OnInit that failed before the client existed.
        if (this.sqsClient != null) {
            this.sqsClient.close();
        }
    }

    /**
     * Passes the IRISObject on as it is; the overload below takes an already built SQSMessage
     * instead.
     */
    public void SendMessage(IRISObject message) throws Exception {
        this.sqsClient.sendMessage(message);
    }

    public void SendMessage(SQSMessage message) throws Exception {
        this.sqsClient.sendMessage(message);
    }
}
