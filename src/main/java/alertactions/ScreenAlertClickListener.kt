/*
 * Handles the screen alert's two buttons by index: one opens the home screen, the other allows
 * thirty minutes through allowMoreTime's PIN check.
 */
package alertactions

import android.content.Intent
import android.view.View
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.screenalert.ScreenAlertActivity

/**
 * The screen alert's buttons: 0 opens the TVUsage app, 1 allows 30 more minutes.
 */
class ScreenAlertClickListener(private val activity: ScreenAlertActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (index == 0) {
            activity.startActivity(Intent(activity, HomeActivity::class.java))
        } else {
            // If a PIN is set, request code 1008 comes back to the alert's onActivityResult.
            activity.allowMoreTime(1008) { 30 }
        }
    }
}
