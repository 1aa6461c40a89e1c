// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/** A call that another agent placed to this one; accepting joins the caller's room. */
public class IncomingCall {
    private final CallAgent callee;
    private final String roomKey;

    IncomingCall(CallAgent callee, String roomKey) {
        this.callee = callee;
        this.roomKey = roomKey;
    }

    public CompletableFuture<Call> accept(Context context, AcceptCallOptions options) {
        return CompletableFuture.completedFuture(callee.enter(roomKey, options.getVideoOptions()));
    }
}
