/*
 * Queues each download on one shared background thread, so requests run one after another in call
 * order. The decoded bitmap is then posted to the main thread and set on the view. A failure to
 * fetch or decode is only logged, and a view that is already gone is skipped.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads a participant's picture from its URL off the main thread and shows it in the view. */
public class DownloadImageTask {

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    /**
     * Held weakly so a pending download doesn't keep the view, and through it its context, alive.
     */
    private final WeakReference<ImageView> view;

    public DownloadImageTask(ImageView view) {
        this.view = new WeakReference<>(view);
    }

    public void execute(String url) {
        LOADER.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null for data it can't decode, and the null check below
                // then leaves the view as it was.
                Bitmap picture = BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> {
                    ImageView target = view.get();
                    if (target != null && picture != null) {
                        target.setImageBitmap(picture);
                    }
                });
            } catch (Exception e) {
                Log.w("DownloadImageTask", "Could not load " + url + ": " + e.getMessage());
            }
        });
    }
}
