/*
 * Plays the Dart caller for the plugins inside Robolectric's Android environment. main stores the
 * channel, the method and the JSON argument text as system properties, then runs this class
 * through JUnitCore, because the test method takes no parameters and reads them back. run attaches
 * the plugins to a host activity, invokes the method on the named channel, and prints each reply
 * and each call that native code sends back. It then opens every activity the call started and
 * prints that activity's visible texts.
 */
package com.selbevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selbevan.belnovel_package.BelnovelPackagePlugin;
import com.selbevan.messaging.messaging.MessagingPlugin;
import com.selbevan.videolobby.video_lobby.VideoLobbyPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the Flutter host's part under Robolectric. It creates the host activity,
 * attaches every plugin through the engine stand-in, sends the method call given on the command
 * line (channel, method, JSON arguments) as the Dart side would, and prints each reply, each call
 * that native code sends back on that channel, and the visible texts of any screen the call opened.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    /** Attaches every plugin to a new engine and to the host activity, as the Flutter host does. */
    public static FlutterEngine attachPlugins(FragmentActivity host) {
        FlutterEngine engine = new FlutterEngine(host);
        engine.addPlugin(new MessagingPlugin());
        engine.addPlugin(new VideoLobbyPlugin());
        engine.addPlugin(new BelnovelPackagePlugin());
        // The activity is attached only after all three plugins are added, and run takes its
        // messenger from the returned engine.
        engine.attachToActivity(host);
        return engine;
    }

    public static void main(String[] args) {
        // Fewer than two arguments exit with status 2; otherwise the status is 0 or 1, from the
        // test's outcome.
        if (args.length < 2) {
            System.err.println("usage: run.sh CHANNEL METHOD [JSON_ARGUMENTS]");
            System.exit(2);
        }
        System.setProperty("host.channel", args[0]);
        System.setProperty("host.method", args[1]);
        // A missing argument becomes the JSON literal null, which toJava turns into a Java null.
        System.setProperty("host.arguments", args.length > 2 ? args[2] : "null");
        org.junit.runner.Result result = new JUnitCore().run(FlutterHostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FlutterEngine engine = attachPlugins(host);
        String channelName = System.getProperty("host.channel");
        MethodChannel dart = new MethodChannel(engine.getDartMessenger(), channelName);
        // Each call from native code is printed and answered with success(null), so a native
        // caller that waits on a result gets one.
        dart.setMethodCallHandler((call, result) -> {
            System.out.println("native -> dart on " + channelName + ": " + call.method + " " + call.arguments);
            result.success(null);
        });
        String arguments = System.getProperty("host.arguments");
        // The brackets let any JSON value parse, even a bare number or null. For example, {"a":1}
        // becomes [{"a":1}], and get(0) yields the object that toJava turns into a map from a to
        // 1.
        dart.invokeMethod(System.getProperty("host.method"), toJava(new JSONArray("[" + arguments + "]").get(0)),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        System.out.println("reply: success " + result);
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("reply: error " + errorCode + " " + errorMessage);
                    }

                    public void notImplemented() {
                        System.out.println("reply: notImplemented");
                    }
                });
        // Runs the work that the call posted to the main looper before started activities are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each pass removes one recorded start and gets null once none remain. Screens started
        // during another screen's setup are recorded too and are opened in later passes.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(screen, next).setup().get();
            // Idles again so that work the screen posted during setup runs before its texts are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen " + screen.getSimpleName() + ": " + visibleTexts(opened.getWindow().getDecorView()));
        }
    }

    /**
     * Walks depth first, parent before children. A view that is not VISIBLE drops its whole
     * subtree, and empty TextViews are skipped. So a layout with TextView A, a GONE group holding
     * B, and Button C gives [A, C], since Button is a TextView.
     */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Rebuilds org.json values as plain Java maps and lists, and leaves strings, numbers and
     * booleans as they are. Map key order is not kept.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a single marker object, so it is found by identity and turned into a
        // Java null.
        return json == JSONObject.NULL ? null : json;
    }
}
