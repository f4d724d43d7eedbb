package `in`.miriren.tvusage.watchbreak

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import appinfo.AppInfoRepository
import f3.s0_2
import h1.b0_2
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import nc.u_2
import screens.WatchBreakAlertScreen
import settings.SettingsViewModel

class WatchBreakAlertActivity : AppCompatActivity() {

    private val appInfoRepository: AppInfoRepository by cc.d_2.y(1) { (s0_2.c(this).a(u_2.a(AppInfoRepository::class.java), null, null)) }
    private val watchBreakRepository: SettingsViewModel by cc.d_2.y(1) { (s0_2.c(this).a(u_2.a(SettingsViewModel::class.java), null, null)) }
    private lateinit var appPackageName: String
    private val remainingTime = MutableLiveData("--:--")
    val remainingTimeData : MutableLiveData<String> = remainingTime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The package name extra is required. A missing extra throws here, before any UI is set.
        val packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME")!!
        appPackageName = packageName
        val icon = appInfoRepository.getAppIcon(packageName)
        val appIcon = w0.e_2.b(b0_2.z(icon!!))
        val appName = appInfoRepository.getAppName(packageName)

        ea.b_2.i(m7.b0_2.e(this), null, 0) {
            val watchBreakEntry = watchBreakRepository.getWatchBreakEntry(packageName)
            setContent {
                WatchBreakAlertScreen(appIcon, appName, remainingTimeData, watchBreakEntry!=null && watchBreakEntry.canEndEarly, EndBreakClickAction(this@WatchBreakAlertActivity))
            }
            if(watchBreakEntry != null){
                while(true){
                    // This counts down to the break's end time and refreshes once per second. With
                    // 125000 ms left, minutes is 2 and seconds is 125 % 60 = 5, giving "02:05".
                    // Minutes are not wrapped at 60, so 90 minutes shows "90:00".
                    val remainingTime = watchBreakEntry.endTime - System.currentTimeMillis()
                    if(remainingTime <= 0){
                        this@WatchBreakAlertActivity.remainingTime.i("")
                        break
                    }
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingTime) % 60
                    this@WatchBreakAlertActivity.remainingTime.i(String.format("%02d", minutes) + ":" + String.format("%02d", seconds))
                    delay(1000)
                }
            }
            // This is reached when the break has ended or no entry exists. The screen stays for
            // 1.5 seconds before closing.
            delay(1500)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result of 1002 for request 1017 ends the break early.
        if(resultCode != 1002) return
        if(requestCode == 1017){
            ea.b_2.i(m7.b0_2.e(this), null, 0) {
                watchBreakRepository.endWatchBreak(appPackageName)
                finish()
            }
        }
    }

    /**
     * Back presses are swallowed, so the alert cannot be dismissed that way.
     */
    override fun onBackPressed() {
        // Do nothing
    }
}
