// Stand-in for the StyleableToast library (com.muddzdev.styleabletoast), which no registry serves
// here. Only the members that ScreenAlert calls.
package com.muddzdev.styleabletoast

import android.content.Context
import android.widget.TextView
import android.widget.Toast

/**
 * A real Toast whose text takes the text colour and background colour of the given style.
 */
class StyleableToast private constructor(private val toast: Toast) {

    fun show() = toast.show()

    companion object {
        @JvmStatic
        fun makeText(context: Context, text: String, length: Int, styleRes: Int): StyleableToast {
            val attrs = context.obtainStyledAttributes(
                styleRes, intArrayOf(android.R.attr.colorBackground, android.R.attr.textColor)
            )
            val view = TextView(context).apply {
                this.text = text
                setPadding(32, 16, 32, 16)
                setTextColor(attrs.getColor(1, 0xFFFFFFFF.toInt()))
                setBackgroundColor(attrs.getColor(0, 0xFF000000.toInt()))
            }
            attrs.recycle()
            @Suppress("DEPRECATION")
            return StyleableToast(Toast(context).apply { duration = length; this.view = view })
        }
    }
}
