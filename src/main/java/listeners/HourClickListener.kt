package listeners

import alertactions.allowMoreTime
import android.view.View
import `in`.miriren.tvusage.screenalert.ScreenAlertActivity

/**
 * The screen alert's button that allows one more hour.
 */
class HourClickListener(private val activity: ScreenAlertActivity) : View.OnClickListener {
    override fun onClick(view: View?) = activity.allowMoreTime(1009) { 60 }
}
