/*
 * Launches the given intent from the detail activity on each click, adding FLAG_ACTIVITY_NEW_TASK
 * to that same intent object every time.
 */
package `in`.miriren.tvusage.appdetail

import android.content.Intent
import android.view.View

internal class StartIntentClickListener(
    private val intent: Intent,
    private val activity: AppDetailActivity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
