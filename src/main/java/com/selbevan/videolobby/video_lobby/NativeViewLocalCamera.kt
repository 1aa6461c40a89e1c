/*
 * A Flutter PlatformView for the local camera video. It inflates the local video layout, or a
 * TextView showing its id if inflation throws. On dispose it looks up the fragment in
 * video_lobby_main_container_local of the activity held by PluginData. If that fragment is a
 * VideoLobbyMainFragmentLocalCamera, it calls turnOffLocalVideo on it.
 */
package com.selbevan.videolobby.video_lobby

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragmentLocalCamera

import io.flutter.plugin.platform.PlatformView

class NativeViewLocalCamera(
    context: Context,
    id: Int,
    creationParams: Map<String, Any?>?,
    activity: Activity?
) :
    PlatformView {

    private val tag = "NativeViewLocalCamera"
    private var view: View


    init {
        view = try {
            // The parent is null and attachToRoot is false, because Flutter attaches the returned
            // view itself.
            LayoutInflater.from(context).inflate(R.layout.video_lobby_video_view_local, null, false)
        } catch (e: Exception) {
            val textView = TextView(context)
            textView.textSize = 72f
            textView.setBackgroundColor(Color.rgb(255, 255, 255))
            textView.text = "Rendered on a native Android view (id: $id)"
            textView
        }


    }

    override fun getView(): View {
        return view
    }

    override fun dispose() {
        cleanUpResources()
    }

    private fun cleanUpResources() {
        try {
            // A null activity, or one that is not a FragmentActivity, makes this cast throw. The
            // catch below logs the error, so dispose() does not propagate it.
            val supportFragmentManager = (PluginData.getCallingActivity() as FragmentActivity).supportFragmentManager
            val myFragment =
                supportFragmentManager.findFragmentById(R.id.video_lobby_main_container_local)
            // If the container holds another fragment type or no fragment, nothing is turned off.
            if (myFragment is VideoLobbyMainFragmentLocalCamera) {
                myFragment.turnOffLocalVideo()
            }

        } catch (e: Exception) {
            Log.e(tag, "cleanUpResources", e)
        }
    }
}
