// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One agent's presence in a room. It connects on the main thread after join returns, so that the
 * listeners the caller adds see the change; the other calls in the room are told of each join,
 * leave, video and mute change.
 */
public class Call {
    /**
     * Keeps each room's joined calls in a static map from room key to call list, which is guarded
     * by that map's lock. Each call holds a RemoteParticipant for every other call in its room. A
     * video or mute change reaches the other calls through the participant objects they hold for
     * this call, which seenByOthers collects. Listeners run outside the lock, on the thread that
     * made the change.
     */
    private static final Map<String, List<Call>> ROOMS = new HashMap<>();

    private final CallAgent agent;
    private final String roomKey;
    private volatile CallState state = CallState.CONNECTING;
    private volatile boolean muted;
    private final List<LocalVideoStream> localVideoStreams = new CopyOnWriteArrayList<>();
    private final Map<Call, RemoteParticipant> remotes = new LinkedHashMap<>();
    private final List<PropertyChangedListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ParticipantsUpdatedListener> participantListeners = new CopyOnWriteArrayList<>();

    Call(CallAgent agent, String roomKey, VideoOptions videoOptions) {
        this.agent = agent;
        this.roomKey = roomKey;
        if (videoOptions != null) {
            localVideoStreams.addAll(Arrays.asList(videoOptions.getLocalVideoStreams()));
        }
        new Handler(Looper.getMainLooper()).post(this::connect);
    }

    CallAgent getAgent() {
        return agent;
    }

    private void connect() {
        List<Call> others;
        synchronized (ROOMS) {
            List<Call> room = ROOMS.computeIfAbsent(roomKey, key -> new ArrayList<>());
            others = new ArrayList<>(room);
            room.add(this);
            for (Call other : others) {
                remotes.put(other, new RemoteParticipant(other));
            }
        }
        for (Call other : others) {
            other.participantsChanged(this, true);
        }
        setState(CallState.CONNECTED);
    }

    private void participantsChanged(Call call, boolean joined) {
        RemoteParticipant participant;
        synchronized (ROOMS) {
            participant = joined ? new RemoteParticipant(call) : remotes.remove(call);
            if (joined) {
                remotes.put(call, participant);
            }
        }
        if (participant == null) {
            return;
        }
        List<RemoteParticipant> changed = Collections.singletonList(participant);
        for (ParticipantsUpdatedListener listener : participantListeners) {
            listener.onParticipantsUpdated(new ParticipantsUpdatedEvent(joined ? changed : Collections.emptyList(),
                    joined ? Collections.emptyList() : changed));
        }
    }

    /** This call as each other call in the room sees it. */
    private List<RemoteParticipant> seenByOthers() {
        List<RemoteParticipant> seen = new ArrayList<>();
        synchronized (ROOMS) {
            for (Call other : ROOMS.getOrDefault(roomKey, Collections.emptyList())) {
                RemoteParticipant me = other.remotes.get(this);
                if (me != null) {
                    seen.add(me);
                }
            }
        }
        return seen;
    }

    private void setState(CallState newState) {
        state = newState;
        for (PropertyChangedListener listener : stateListeners) {
            listener.onPropertyChanged(new PropertyChangedEvent());
        }
    }

    public CallState getState() {
        return state;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        synchronized (ROOMS) {
            return new ArrayList<>(remotes.values());
        }
    }

    public List<LocalVideoStream> getLocalVideoStreams() {
        return new ArrayList<>(localVideoStreams);
    }

    public CompletableFuture<Void> startVideo(Context context, LocalVideoStream stream) {
        if (localVideoStreams.contains(stream)) {
            throw new CallingCommunicationException("The video stream is already started");
        }
        localVideoStreams.add(stream);
        for (RemoteParticipant me : seenByOthers()) {
            me.videoStarted(stream);
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> stopVideo(Context context, LocalVideoStream stream) {
        if (!localVideoStreams.remove(stream)) {
            throw new CallingCommunicationException("The video stream is not started");
        }
        for (RemoteParticipant me : seenByOthers()) {
            me.videoStopped(stream);
        }
        return CompletableFuture.completedFuture(null);
    }

    public boolean isOutgoingAudioMuted() {
        return muted;
    }

    public CompletableFuture<Void> mute(Context context) {
        return setMuted(true);
    }

    public CompletableFuture<Void> unmute(Context context) {
        return setMuted(false);
    }

    private CompletableFuture<Void> setMuted(boolean isMuted) {
        muted = isMuted;
        for (RemoteParticipant me : seenByOthers()) {
            me.mutedChanged(isMuted);
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> hangUp() {
        List<Call> others;
        synchronized (ROOMS) {
            List<Call> room = ROOMS.getOrDefault(roomKey, new ArrayList<>());
            room.remove(this);
            others = new ArrayList<>(room);
            remotes.clear();
        }
        for (Call other : others) {
            other.participantsChanged(this, false);
        }
        setState(CallState.DISCONNECTED);
        return CompletableFuture.completedFuture(null);
    }

    public void addOnRemoteParticipantsUpdatedListener(ParticipantsUpdatedListener listener) {
        participantListeners.add(listener);
    }

    public void addOnStateChangedListener(PropertyChangedListener listener) {
        stateListeners.add(listener);
    }
}
