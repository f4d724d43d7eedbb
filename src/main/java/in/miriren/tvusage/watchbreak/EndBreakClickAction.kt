package `in`.miriren.tvusage.watchbreak

import android.content.Intent
import `in`.miriren.tvusage.pin.PinActivity

/**
 * The end-break button: the PIN screen first, whose success (request 1017) ends the break.
 */
class EndBreakClickAction(private val activity: WatchBreakAlertActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(
            Intent(activity, PinActivity::class.java).putExtra(PinActivity.PIN_MODE_KEY, PinActivity.PIN_MODE_VALUE_UNLOCK),
            1017
        )
    }
}
