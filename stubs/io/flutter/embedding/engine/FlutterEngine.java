// Stand-in for the Flutter engine (a host that no registry serves): it holds the two ends of the
// channel bus (the plugins' end and the Dart app's end), the platform view registry, and attaches
// plugins to itself and to the host activity as the engine does.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final Context context;
    private final End nativeEnd = new End();
    private final End dartEnd = new End();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        nativeEnd.other = dartEnd;
        dartEnd.other = nativeEnd;
    }

    /** The plugins' end of the bus. */
    public BinaryMessenger getDartExecutor() {
        return nativeEnd;
    }

    /** The Dart app's end of the bus. */
    public BinaryMessenger getDartMessenger() {
        return dartEnd;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, nativeEnd, platformViewRegistry));
    }

    public void attachToActivity(Activity activity) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    /** A configuration change, such as a rotation: the plugins let go of the activity and are given the new one. */
    public void reattachToActivityForConfigChanges(Activity activity) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(() -> activity);
            }
        }
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End other;

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = other.handlers.get(channel);
            BinaryReply reply = callback == null ? ignored -> { } : callback;
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
