/*
 * Checks two host jobs: the "messaging" channel logs each call under the MSG_PLUGIN tag, and
 * MainActivity's content view starts with a RelativeLayout.
 */
package com.selbevan.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.selbevan.belnovel_package.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    @Test
    public void messagingPluginLogsEachCallSentToIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FlutterEngine engine = FlutterHostExample.attachPlugins(host);

        // Sent with no result callback; only the log shows that the call arrived.
        new MethodChannel(engine.getDartMessenger(), "messaging").invokeMethod("hello", null);

        // Exactly one entry, with the message onMethodCall, for the single call sent.
        assertEquals(1, ShadowLog.getLogsForTag("MSG_PLUGIN").size());
        assertEquals("onMethodCall", ShadowLog.getLogsForTag("MSG_PLUGIN").get(0).msg);
    }

    @Test
    public void mainActivityShowsActivityMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // android.R.id.content holds what setContentView inflated, so its first child is the root
        // of the layout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RelativeLayout);
    }
}
