package alertactions

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import `in`.miriren.tvusage.screenalert.ScreenAlertActivity

/**
 * Grows the focused button, so the remote's position shows.
 */
object ButtonFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.1f else 1f
        view.scaleX = scale
        view.scaleY = scale
    }
}

/**
 * Shows the keyboard while the custom minutes field has the focus.
 */
object EditTextFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus) inputMethodManager.showSoftInput(view, 0) else inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * The custom minutes field's done action allows the typed minutes.
 */
class CustomEditorActionListener(private val activity: ScreenAlertActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: android.view.KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false
        activity.applyCustomOverride()
        return true
    }
}
