package `in`.miriren.tvusage.watchbreak

import `in`.miriren.tvusage.pin.withPin

/**
 * The end-break button: when a PIN is set, the PIN screen first, whose success (request 1017)
 * ends the break; else the break ends at once.
 */
class EndBreakClickAction(private val activity: WatchBreakAlertActivity) : () -> Unit {
    override fun invoke() {
        activity.withPin(1017) { activity.endBreak() }
    }
}
