/*
 * Inflates activity_critical_logs and exposes its grid of log rows by id.
 */
package `in`.miriren.tvusage.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.leanback.widget.VerticalGridView
import `in`.miriren.tvusage.R

/**
 * View binding of activity_critical_logs.
 */
class ActivityCriticalLogsBinding private constructor(val root: View) {
    val logsRecycler: VerticalGridView = root.findViewById(R.id.logs_recycler)

    companion object {
        // Inflated with no parent, so root is not attached to anything yet.
        fun inflate(inflater: LayoutInflater) =
            ActivityCriticalLogsBinding(inflater.inflate(R.layout.activity_critical_logs, null, false))
    }
}
