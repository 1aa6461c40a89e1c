/*
 * For each platform view Flutter asks for, creates a NativeView. The creation arguments are
 * decoded with StandardMessageCodec, and the fragment given to the factory is passed on.
 */
package com.selbevan.videolobby.video_lobby

import android.content.Context
import android.util.Log

import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragment

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeViewFactory(private val frag: VideoLobbyMainFragment) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // A null args value passes the cast. A value that is not a Map throws ClassCastException
        // here.
        val creationParams = args as Map<String, Any?>?
        Log.d("ACS_MSG_PLUGIN", "params $creationParams")
        return NativeView(context, viewId, creationParams,frag)
    }
}
