// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;

import com.azure.android.communication.common.CommunicationUserIdentifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One signed-in user's access to the rooms. */
public class CallAgent {
    private final CommunicationUserIdentifier identifier;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<IncomingCallListener> incomingCallListeners = new CopyOnWriteArrayList<>();

    CallAgent(CommunicationUserIdentifier identifier) {
        this.identifier = identifier;
    }

    public CommunicationUserIdentifier getIdentifier() {
        return identifier;
    }

    public Call join(Context context, JoinMeetingLocator locator, JoinCallOptions options) {
        return enter(locator.roomKey(), options.getVideoOptions());
    }

    Call enter(String roomKey, VideoOptions videoOptions) {
        Call call = new Call(this, roomKey, videoOptions);
        calls.add(call);
        return call;
    }

    public void addOnIncomingCallListener(IncomingCallListener listener) {
        incomingCallListeners.add(listener);
    }

    /** Leaves every room this agent is in. */
    public void dispose() {
        for (Call call : calls) {
            if (call.getState() != CallState.DISCONNECTED) {
                call.hangUp();
            }
        }
        calls.clear();
    }
}
