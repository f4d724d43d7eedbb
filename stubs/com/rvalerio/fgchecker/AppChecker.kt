// Stand-in for the fgchecker library (com.rvalerio.fgchecker), which no registry serves here.
// Only the members that AppCheckerService calls.
package com.rvalerio.fgchecker

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Finds the app in the foreground from the usage events on a timer, and tells the listener each
 * time it changes.
 */
class AppChecker {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: ((String) -> Unit)? = null
    private var intervalMillis = 1000
    private var lastForeground: String? = null
    private var check: Runnable? = null

    fun whenAny(listener: (String) -> Unit): AppChecker = apply { this.listener = listener }

    fun timeout(millis: Int): AppChecker = apply { intervalMillis = millis }

    fun start(context: Context) {
        stop()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        check = object : Runnable {
            override fun run() {
                val foreground = getForegroundApp(usageStatsManager)
                // In this stub, only a change of foreground app reaches the listener, whereas the
                // library calls its any-app listener on every check that finds an app.
                if (foreground != null && foreground != lastForeground) {
                    lastForeground = foreground
                    listener?.invoke(foreground)
                }
                handler.postDelayed(this, intervalMillis.toLong())
            }
        }.also { handler.post(it) }
    }

    fun stop() {
        check?.let { handler.removeCallbacks(it) }
        check = null
    }

    private fun getForegroundApp(usageStatsManager: UsageStatsManager): String? {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - LOOK_BACK_MILLIS, now) ?: return null
        val event = UsageEvents.Event()
        var foreground: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) foreground = event.packageName
        }
        return foreground
    }

    private companion object {
        const val LOOK_BACK_MILLIS = 60 * 60 * 1000L
    }
}
