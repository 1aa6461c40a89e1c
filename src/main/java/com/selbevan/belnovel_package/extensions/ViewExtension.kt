/*
 * Makes the activity's layout extend under a transparent status bar. makeStatusBarDark and
 * makeStatusBarLight differ only in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark status
 * bar icons. makeStatusBarIconBlack also adds immersive sticky mode and leaves the window flags as
 * they are.
 */
package com.selbevan.belnovel_package.extensions

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

fun Activity.makeStatusBarDark() {
    window.apply {
        statusBarColor = Color.TRANSPARENT
        val params = attributes
        // statusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, so that flag is
        // cleared and every other flag is kept.
        params.flags =
            params.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        attributes = params
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        statusBarColor = Color.TRANSPARENT
    }
}

fun Activity.makeStatusBarLight() {
    window.apply {
        statusBarColor = Color.TRANSPARENT
        val params = attributes
        params.flags =
            params.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        attributes = params
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        statusBarColor = Color.TRANSPARENT
    }
}

fun Activity.makeStatusBarIconBlack() = window.let {
    // Assigning systemUiVisibility replaces all earlier flags rather than adding to them.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    it.statusBarColor = Color.TRANSPARENT
}
