// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import java.util.List;

public class RemoteVideoStreamsEvent {
    private final List<RemoteVideoStream> added;
    private final List<RemoteVideoStream> removed;

    RemoteVideoStreamsEvent(List<RemoteVideoStream> added, List<RemoteVideoStream> removed) {
        this.added = added;
        this.removed = removed;
    }

    public List<RemoteVideoStream> getAddedRemoteVideoStreams() {
        return added;
    }

    public List<RemoteVideoStream> getRemovedRemoteVideoStreams() {
        return removed;
    }
}
