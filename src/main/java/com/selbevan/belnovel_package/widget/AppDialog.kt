/*
 * Wraps MaterialAlertDialogBuilder in a chainable builder. Each setter passes its value to the
 * builder and returns this. show() builds and displays the dialog and keeps a reference to it,
 * which dismiss() later closes. Setters only take effect if they are called before show().
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AppDialog(context: Context) {

    private val materialAlertDialogBuilder = MaterialAlertDialogBuilder(context)
    /**
     * Set only by show(). Calling dismiss() before show() throws
     * UninitializedPropertyAccessException, because this lateinit has not been assigned yet.
     */
    private lateinit var dialog: AlertDialog

    fun setTitle(text: String): AppDialog {
        materialAlertDialogBuilder.setTitle(text)
        return this
    }

    fun setTitle(messageId: Int): AppDialog {
        materialAlertDialogBuilder.setTitle(messageId)
        return this
    }

    fun setMessage(message: String): AppDialog {
        materialAlertDialogBuilder.setMessage(message)
        return this
    }

    fun setCancelable(flag: Boolean): AppDialog {
        materialAlertDialogBuilder.setCancelable(flag)
        return this
    }

    fun setPositiveButton(title: String, listener: DialogInterface.OnClickListener?): AppDialog {
        materialAlertDialogBuilder.setPositiveButton(title, listener)
        return this
    }

    fun setNegativeButton(title: String, listener: DialogInterface.OnClickListener?): AppDialog {
        materialAlertDialogBuilder.setNegativeButton(title, listener)
        return this
    }

    fun setCustomView(view: View): AppDialog {
        materialAlertDialogBuilder.setView(view)
        return this
    }

    /**
     * Each call builds and shows a new dialog from the same builder and replaces the stored
     * reference, so dismiss() closes only the latest one.
     */
    fun show(): AppDialog {
        dialog = materialAlertDialogBuilder.show()
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
