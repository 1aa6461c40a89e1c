// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A remote participant's camera video, as this call receives it. */
public class RemoteVideoStream {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    private final int id = IDS.getAndIncrement();
    private volatile VideoStreamState state = VideoStreamState.AVAILABLE;
    private final List<VideoStreamStateChangedListener> listeners = new CopyOnWriteArrayList<>();

    public int getId() {
        return id;
    }

    public boolean isAvailable() {
        return state == VideoStreamState.AVAILABLE || state == VideoStreamState.STARTED;
    }

    public VideoStreamState getState() {
        return state;
    }

    public VideoStreamSourceType getSourceType() {
        return VideoStreamSourceType.VIDEO;
    }

    public void addOnStateChangedListener(VideoStreamStateChangedListener listener) {
        listeners.add(listener);
    }

    void setState(VideoStreamState newState) {
        state = newState;
        for (VideoStreamStateChangedListener listener : listeners) {
            listener.onVideoStreamStateChanged(new VideoStreamStateChangedEvent(this));
        }
    }
}
