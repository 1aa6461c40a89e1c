package com.selbevan.belnovel_package.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.selbevan.belnovel_package.R

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The purpose of this class is to have utility methods to get color from xml, for change color TextView
 * in span text, convert date etc
 */
object Utils {
    @JvmStatic
    fun getColor(context: Context, colorResId: Int): Int {
        return ContextCompat.getColor(context, colorResId)
    }

    fun getChangedColorOfText(text: String, color: Int): CharSequence {
        val span = SpannableString(text)
        val foregroundColorSpan =
            ForegroundColorSpan(color)
        // The span covers the whole text. Empty text gives a zero-length span.
        span.setSpan(foregroundColorSpan, 0, text.length, 0)
        return span
    }

    /**
     * show custom dialog when in case of any error gather from any where where you
     * want any message to be popup
     *
     * @param context
     * @param headerTxt
     * @param bodyTxt
     */
    @JvmStatic
    fun showCustomDialog(context: Context, headerTxt: String?, bodyTxt: String?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_custom, null)
        val header = dialogView.findViewById<View>(R.id.headerText) as TextView
        val body = dialogView.findViewById<View>(R.id.bodyText) as TextView
        val okButton = dialogView.findViewById<View>(R.id.okButton) as Button
        header.text = headerTxt
        // The header is hidden when it is null or empty. The body is always shown.
        if (headerTxt == null || headerTxt.length < 1) {
            header.visibility = View.GONE
        }
        body.text = bodyTxt
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Window size is set after setContentView so the dialog wraps its custom layout.
        dialog.window!!.attributes = lp
        // The dialog cannot be cancelled, so only the OK button closes it.
        dialog.setCancelable(false)
        // A transparent window background lets the layout's own background show without the
        // default frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        okButton.setOnClickListener { view: View? -> dialog.dismiss() }
    }

    /**
     * This reads serverDatePattern declared below. That works because a const val is inlined at
     * compile time.
     */
    val mDefaultServerDateFormat = SimpleDateFormat(serverDatePattern, Locale.getDefault())

    /**
     * Converts date to String using yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern
     *
     * @return String Date in format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    @JvmStatic
    fun convertDate(
        readingDate: Date
    ): String? {
        // The 'Z' in the pattern is literal text, so it is correct only because the zone is set to
        // UTC. The zone is set again on every call because the formatter is shared.
        mDefaultServerDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return mDefaultServerDateFormat.format(readingDate.time)
    }

    const val serverDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * Converts value to server based at number in Double
     *
     * @param inputNumber String
     * @return Double as per US format. Eg.: 123.12
     */
    @JvmStatic
    fun convertLocaleStringToServerNumber(inputNumber: String?): Double {
        var outputNumber = 0.0
        try {
            if (inputNumber != null) {
                val nf = NumberFormat.getInstance(Locale.getDefault())
                outputNumber = nf.parse(inputNumber).toDouble()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return outputNumber
    }

    /**
     * mmol/L × 18 gives mg/dL, rounded to two decimals. For example, 5.5 gives 99.0.
     */
    fun convertMilliMolesToMilliGram(mmolValue: Double): Double {
        return getFormattedString(18 * mmolValue, "%.02f").toDouble()
    }

    private fun getFormattedString(s: Double?, format: String?): String {
        return String.format(Locale.US, format!!, s)
    }

    /**
     * For example, 150 lb / 2.20462 = 68.0389, which rounds to 68.04.
     */
    fun convertToKg(lb: Double): Double {
        val kg = lb / 2.20462
        return getFormattedString(kg, "%.02f").toDouble()
    }

    fun convertFahrenheitToCelsius(tempValue: Double): Double {
        // Rounded to six decimals. For example, 98.6 gives 37.0.
        return getFormattedString(((tempValue - 32) * 5 / 9), "%.06f").toDouble()
    }

    fun showToastMessage(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
