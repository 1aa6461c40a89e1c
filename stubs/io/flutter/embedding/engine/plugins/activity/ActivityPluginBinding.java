// Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is a host that no registry serves).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
