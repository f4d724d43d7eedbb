/*
 * Runs as a started service that adds a full-screen translucent alert view over other apps when
 * created and removes it when destroyed. onCreate inflates the view and caches its two text views.
 * Each onStartCommand, including the first, then writes the message and help text from the intent
 * extras into them. Because onCreate runs before the first onStartCommand, the first start already
 * fills the text, and later starts of a running service only update it.
 */
package `in`.miriren.tvusage.screenalert

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import `in`.miriren.tvusage.R

/**
 * It is open so that each subclass is a separate service component with its own view, letting two
 * overlays run and stop independently.
 */
open class ScreenAlertOverlayService : Service() {
    private var screenLimitView: View? = null
    private var timeUsedTextView: TextView? = null
    private var helpTextView: TextView? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val message = intent?.extras?.getString(EXTRA_MESSAGE)
        val helpMessage = intent?.extras?.getString(EXTRA_HELP_MESSAGE)
        // Text is set only when a message extra is present. If the help extra is missing, the help
        // text is then set to null and shows empty.
        message?.let { if (timeUsedTextView != null) { timeUsedTextView?.text = it; helpTextView?.text = helpMessage } }
        // The base Service returns a sticky start mode, so a killed service may be restarted with
        // a null intent, which the null-safe reads above handle.
        return super.onStartCommand(intent, flags, startId)
    }

    private var windowManager: WindowManager? = null

    override fun onCreate() {
        super.onCreate()
        val inflater = LayoutInflater.from(this)
        screenLimitView = inflater.inflate(R.layout.view_screen_limit_alert, null)
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY, and TYPE_PHONE serves older
        // releases.
        val LAYOUT_FLAG: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // MATCH_PARENT on both axes covers the whole screen, and FLAG_NOT_FOCUSABLE keeps key
        // input from being given to this window.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            LAYOUT_FLAG,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        //Gravity
        params.gravity = Gravity.BOTTOM or Gravity.END
        params.x = 0
        params.y = 0

        //Add the view to the window
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager?.addView(screenLimitView, params)
        timeUsedTextView = screenLimitView?.findViewById(R.id.time_used)
        helpTextView = screenLimitView?.findViewById(R.id.help_message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view must be removed here, or the overlay would stay on screen after the service
        // stops.
        if (screenLimitView != null) windowManager?.removeView(screenLimitView)
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        const val EXTRA_HELP_MESSAGE = "EXTRA_HELP_MESSAGE"
    }
}
