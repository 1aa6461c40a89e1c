// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import com.azure.android.communication.common.CommunicationIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another call in the same room, as this call sees it. */
public class RemoteParticipant {
    private final CommunicationIdentifier identifier;
    private volatile boolean muted;
    private final Map<LocalVideoStream, RemoteVideoStream> streams = new LinkedHashMap<>();
    private final List<RemoteVideoStreamsUpdatedListener> streamListeners = new CopyOnWriteArrayList<>();
    private final List<PropertyChangedListener> mutedListeners = new CopyOnWriteArrayList<>();

    RemoteParticipant(Call remote) {
        identifier = remote.getAgent().getIdentifier();
        muted = remote.isOutgoingAudioMuted();
        for (LocalVideoStream stream : remote.getLocalVideoStreams()) {
            streams.put(stream, new RemoteVideoStream());
        }
    }

    public CommunicationIdentifier getIdentifier() {
        return identifier;
    }

    public synchronized List<RemoteVideoStream> getVideoStreams() {
        return new ArrayList<>(streams.values());
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * In this stub this always gives a reason with code 0, whatever ended the participant's call,
     * unlike the Calling SDK, which reports why the participant actually left the call.
     */
    public CallEndReason getCallEndReason() {
        return new CallEndReason(0);
    }

    public void addOnVideoStreamsUpdatedListener(RemoteVideoStreamsUpdatedListener listener) {
        streamListeners.add(listener);
    }

    public void addOnIsMutedChangedListener(PropertyChangedListener listener) {
        mutedListeners.add(listener);
    }

    void videoStarted(LocalVideoStream stream) {
        RemoteVideoStream remote = new RemoteVideoStream();
        synchronized (this) {
            streams.put(stream, remote);
        }
        fire(Collections.singletonList(remote), Collections.emptyList());
    }

    void videoStopped(LocalVideoStream stream) {
        RemoteVideoStream remote;
        synchronized (this) {
            remote = streams.remove(stream);
        }
        if (remote != null) {
            remote.setState(VideoStreamState.STOPPED);
            fire(Collections.emptyList(), Collections.singletonList(remote));
        }
    }

    void mutedChanged(boolean isMuted) {
        muted = isMuted;
        for (PropertyChangedListener listener : mutedListeners) {
            listener.onPropertyChanged(new PropertyChangedEvent());
        }
    }

    private void fire(List<RemoteVideoStream> added, List<RemoteVideoStream> removed) {
        for (RemoteVideoStreamsUpdatedListener listener : streamListeners) {
            listener.onRemoteVideoStreamsUpdated(new RemoteVideoStreamsEvent(added, removed));
        }
    }
}
