/*
 * Shows a blocking alert for the package named in the launching intent while its watch break runs.
 * onCreate loads the app's icon and name, then a coroutine fetches the break entry and sets the
 * Compose screen. It then updates remainingTime once a second until the break's end time. The
 * activity closes 1.5 seconds after the countdown ends, or at once after a break entry is found. A
 * PIN result for request 1017 makes onActivityResult call endBreak, which ends the break and
 * finishes. Back presses are ignored.
 */
package `in`.miriren.tvusage.watchbreak

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import screens.WatchBreakAlertScreen

class WatchBreakAlertActivity : AppCompatActivity() {

    private val appInfoRepository: AppInfoRepository by inject()
    private val settingsViewModel: SettingsViewModel by inject()
    private lateinit var appPackageName: String
    /**
     * Handed to the screen: it shows "--:--" until the first tick, then mm:ss, and is empty once
     * the break is over.
     */
    private val remainingTime = MutableLiveData("--:--")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required: if it is absent, or the repository returns no icon, the !!
        // operators throw and the activity crashes.
        val packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME")!!
        appPackageName = packageName
        val icon = appInfoRepository.getAppIcon(packageName)
        val appIcon = BitmapPainter(icon!!.toBitmap().asImageBitmap())
        val appName = appInfoRepository.getAppName(packageName)

        lifecycleScope.launch {
            val watchBreakEntry = settingsViewModel.getWatchBreakEntry(packageName)
            setContent {
                // Early ending is offered only when an entry exists and its canEndEarly flag is
                // set.
                WatchBreakAlertScreen(appIcon, appName, remainingTime, watchBreakEntry!=null && watchBreakEntry.canEndEarly, EndBreakClickAction(this@WatchBreakAlertActivity))
            }
            // With no break entry the countdown is skipped, and the activity closes 1.5 seconds
            // later.
            if(watchBreakEntry != null){
                while(true){
                    val millisLeft = watchBreakEntry.endTime - System.currentTimeMillis()
                    if(millisLeft <= 0){
                        remainingTime.value = ""
                        break
                    }
                    // For example, 125400 ms left gives 2 minutes and 125 % 60 = 5 seconds, shown
                    // as "02:05". Minutes do not wrap at 60, so 75 minutes left shows as "75:00".
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(millisLeft)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(millisLeft) % 60
                    remainingTime.value = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
                    delay(1000)
                }
            }
            delay(1500)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only PIN success for request 1017 ends the break early.
        if(resultCode != PinActivity.PIN_UNLOCK_SUCCESS) return
        if(requestCode == 1017){
            endBreak()
        }
    }

    /**
     * Relies on appPackageName, which onCreate sets, so it must not run before onCreate.
     */
    fun endBreak() {
        lifecycleScope.launch {
            settingsViewModel.endWatchBreak(appPackageName)
            finish()
        }
    }

    override fun onBackPressed() {
        // Do nothing
    }
}
