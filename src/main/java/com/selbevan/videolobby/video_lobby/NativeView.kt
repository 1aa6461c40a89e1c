/*
 * A Flutter PlatformView that inflates the video lobby layout once, at construction, and returns
 * that same view on every getView() call. If inflation throws, the error is logged and a large
 * TextView with a white background, showing the view id, takes its place. dispose() only logs.
 */
package com.selbevan.videolobby.video_lobby

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragment

import io.flutter.plugin.platform.PlatformView

class NativeView(
    context: Context,
    id: Int,
    creationParams: Map<String, Any?>?,
    frag: VideoLobbyMainFragment?
) :
    PlatformView {

    private val  tag="NativeView"
    private var view: View


    init {
        Log.d(tag, "init: ")
        view = try {
            // Inflated with no parent and attachToRoot set to false, so Flutter attaches the view
            // to its own hierarchy.
            val root = LayoutInflater.from(context).inflate(R.layout.video_lobby_video_view, null,false)
            Log.d(tag, "init: view creted")
            root
        } catch (e :Exception){
            Log.e(tag, "init() LocalCamera"+e.localizedMessage)
            val textView = TextView(context)
            textView.textSize = 72f
            textView.setBackgroundColor(Color.rgb(255, 255, 255))
            textView.text = "Rendered on a native Android view (id: $id)"
            textView
        }
    }

    override fun getView(): View {
        Log.d(tag, "getView():")
        return view
    }

    override fun dispose() {
        Log.d(tag, "dispose():")
    }
}
