/*
 * Screen that asks the user to allow drawing over other apps. Its button tries to open the TV
 * settings apps screen and shows a guidance toast. The activity closes itself on any resume where
 * the permission is already granted.
 */
package `in`.miriren.tvusage.drawoverappspermission

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.isDrawOverAppsPermissionGranted
import `in`.miriren.tvusage.showLongToast

class DrawOverAppsPermissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw_over_apps_permission)
        findViewById<MaterialButton>(R.id.open_usage_acess).setOnClickListener {
            // The guidance is shown whether or not settings opened; on failure it gets an extra
            // prefix.
            var message = "Please find Display over other apps setting and provide access."
            try {
                val intent = Intent()
                // This is an explicit component, so startActivity throws when that activity cannot
                // be resolved, and the catch path runs.
                intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.apps.AppsActivity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                message = "Unable to open settings. $message"
            }
            showLongToast(applicationContext, message)
        }
        findViewById<MaterialButton>(R.id.close).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first display, so the screen closes at once if access was already
        // granted.
        if (isDrawOverAppsPermissionGranted()) {
            finish()
        }
    }
}
