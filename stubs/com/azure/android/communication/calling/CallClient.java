// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;
import android.util.Base64;

import com.azure.android.communication.common.CommunicationTokenCredential;
import com.azure.android.communication.common.CommunicationUserIdentifier;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class CallClient {

    public CompletableFuture<DeviceManager> getDeviceManager(Context context) {
        return CompletableFuture.completedFuture(new DeviceManager());
    }

    /** The agent of the user that the token names in its "skypeid" claim. */
    public CompletableFuture<CallAgent> createCallAgent(Context context, CommunicationTokenCredential credential) {
        CompletableFuture<CallAgent> agent = new CompletableFuture<>();
        try {
            String token = credential.getToken().get().getToken();
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            agent.complete(new CallAgent(new CommunicationUserIdentifier("8:" + new JSONObject(payload).getString("skypeid"))));
        } catch (Exception e) {
            agent.completeExceptionally(new CallingCommunicationException("Invalid token: " + e.getMessage()));
        }
        return agent;
    }
}
