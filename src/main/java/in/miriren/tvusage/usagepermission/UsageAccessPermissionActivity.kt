/*
 * Shows a screen that sends the user to the TV settings apps page to grant usage access, then
 * moves on to UsageAccessWarningActivity once access is granted. onCreate wires two buttons: one
 * launches the settings screen and shows a toast with instructions, and the other finishes this
 * activity together with those below it. onResume checks the permission again each time the screen
 * comes back to the foreground, so returning from settings moves the flow forward.
 */
package `in`.miriren.tvusage.usagepermission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.isUsageAccessPermissionGranted
import `in`.miriren.tvusage.showLongToast
import `in`.miriren.tvusage.usageaccesswarning.UsageAccessWarningActivity

class UsageAccessPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage_access_permission)

        val openUsageAccesButton: MaterialButton = findViewById(R.id.open_usage_acess)
        openUsageAccesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var message = "Please find Usage access setting and provide access."
                try {
                    // The settings screen is named by package and class, so if a device lacks that
                    // component, startActivity throws and the catch adds a prefix to the toast
                    // text.
                    val intent = Intent().apply {
                        setClassName(
                            "com.android.tv.settings",
                            "com.android.tv.settings.device.apps.AppsActivity"
                        )
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    message = "Unable to open settings. $message"
                }
                // The toast is shown whether or not the launch succeeded.
                applicationContext.showLongToast(message)
            }
        })

        val closeAppButton: MaterialButton = findViewById(R.id.close_app)
        closeAppButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishAffinity()
            }
        })
    }

    /**
     * Back also calls finishAffinity, so leaving this screen closes the activities beneath it
     * instead of returning to them.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        val context: Context = this
        // This runs on every resume, including the first launch, so if access is already granted
        // this screen finishes at once and opens the warning screen.
        if (isUsageAccessPermissionGranted(context)) {
            finish()
            startActivity(Intent(context, UsageAccessWarningActivity::class.java))
        }
    }
}
