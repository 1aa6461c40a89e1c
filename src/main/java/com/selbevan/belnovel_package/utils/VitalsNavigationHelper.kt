package com.selbevan.belnovel_package.utils

import android.content.Context
import android.content.Intent

import com.selbevan.belnovel_package.activity.BelnovelHelpActivity

/**
 * Stateless helper, so callers need no instance to open the help screen.
 */
object VitalsNavigationHelper {

    fun navigateToBelnovelHelp(context: Context) {
        // Launches BelnovelHelpActivity with no extras or flags, using the caller's context.
        val intent = Intent(context, BelnovelHelpActivity::class.java)
        context.startActivity(intent)
    }
}
