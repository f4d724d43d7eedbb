package debug

import android.util.Log

/**
 * Debug output to logcat.
 */
object DebugLog {
    fun log(text: String) {
        Log.d("TVUsage", text)
    }
}
