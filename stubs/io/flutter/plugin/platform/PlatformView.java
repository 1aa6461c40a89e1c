// Stand-in for Flutter's PlatformView (the Flutter engine is a host that no registry serves).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void dispose() {
    }
}
