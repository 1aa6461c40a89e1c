// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Draws a local or remote stream into the views it creates. */
public class VideoStreamRenderer {
    private final Context context;
    private final String label;
    private final LocalVideoStream local;
    private final RemoteVideoStream remote;
    private final List<RendererListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoStreamRendererView> views = new CopyOnWriteArrayList<>();

    public VideoStreamRenderer(LocalVideoStream stream, Context context) {
        this.context = context;
        label = stream.getSource().getName();
        local = stream;
        remote = null;
    }

    public VideoStreamRenderer(RemoteVideoStream stream, Context context) {
        this.context = context;
        label = "Video " + stream.getId();
        local = null;
        remote = stream;
    }

    public VideoStreamRendererView createView(CreateViewOptions options) {
        VideoStreamRendererView view = new VideoStreamRendererView(context, label);
        views.add(view);
        if (local != null) {
            local.views.add(view);
        }
        if (remote != null) {
            remote.setState(VideoStreamState.STARTED);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (RendererListener listener : listeners) {
                listener.onFirstFrameRendered();
            }
        });
        return view;
    }

    public void addRendererListener(RendererListener listener) {
        listeners.add(listener);
    }

    public StreamSize getSize() {
        return new StreamSize(1280, 720);
    }

    public void dispose() {
        for (VideoStreamRendererView view : views) {
            view.stop();
        }
        if (remote != null && remote.getState() == VideoStreamState.STARTED) {
            remote.setState(VideoStreamState.STOPPED);
        }
    }
}
