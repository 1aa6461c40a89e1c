// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The view of a rendered stream: a dark frame that names the video it shows. */
public class VideoStreamRendererView extends FrameLayout {
    private final TextView text;
    private boolean rendering = true;

    VideoStreamRendererView(Context context, String label) {
        super(context);
        setBackgroundColor(Color.rgb(32, 48, 64));
        text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isRendering() {
        return rendering;
    }

    void setLabel(String label) {
        text.setText(label);
    }

    void stop() {
        rendering = false;
    }
}
