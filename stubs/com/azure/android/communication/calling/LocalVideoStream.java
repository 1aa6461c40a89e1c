// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** The video of one of the device's cameras; its views show the camera it comes from. */
public class LocalVideoStream extends OutgoingVideoStream {
    private VideoDeviceInfo source;
    final List<VideoStreamRendererView> views = new CopyOnWriteArrayList<>();

    public LocalVideoStream(VideoDeviceInfo source, Context context) {
        this.source = source;
    }

    public VideoDeviceInfo getSource() {
        return source;
    }

    public CompletableFuture<Void> switchSource(VideoDeviceInfo source) {
        this.source = source;
        for (VideoStreamRendererView view : views) {
            view.setLabel(source.getName());
        }
        return CompletableFuture.completedFuture(null);
    }
}
