/*
 * Builds a NativeViewLocalCamera for each view Flutter requests and keeps the most recent one.
 * Each view gets the activity that PluginData holds at creation time, not the stored activity
 * field. setActivity() refreshes that field from PluginData.
 */
package com.selbevan.videolobby.video_lobby

import android.app.Activity
import android.content.Context
import android.util.Log

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeViewLocalCameraFactory(private var activity: Activity?) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Replaced on each create(), so it refers only to the latest view.
     */
    private var nativeView:NativeViewLocalCamera? =null
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String, Any?>?
        Log.d("VIDEO", "params $creationParams")
        nativeView = NativeViewLocalCamera(context, viewId, creationParams, PluginData.getCallingActivity())
        // Not null here, because the property was assigned on the line above.
        return nativeView!!
    }

    fun setActivity(){
        this.activity = PluginData.getCallingActivity()
    }
}
