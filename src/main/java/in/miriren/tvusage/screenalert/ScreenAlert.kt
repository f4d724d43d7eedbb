/*
 * Shows a limit alert either as a full-screen overlay service or as a styled toast, and can stop
 * that overlay again. showAlert reads the block-mode profile setting inside a GlobalScope
 * coroutine, so it returns before the alert appears, while removeAlert acts at once. Each TARGET
 * maps to its own overlay service class, so the screen-time alert and the usage-hours alert start
 * and stop independently.
 */
package `in`.miriren.tvusage.screenalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.muddzdev.styleabletoast.StyleableToast
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.isDrawOverAppsPermissionGranted
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to GlobalScope ties the launched work to no lifecycle, so it is not
 * cancelled along with this object.
 */
class ScreenAlert(
    private val appContext: Context,
    private val settingsRepository: SettingsRepository
) :
    CoroutineScope by GlobalScope {

    enum class TARGET {
        SCREEN_TIME, USAGE_HOURS
    }

    fun showAlert(target: TARGET, message: String, helpMessage: String) {

        // A coroutine is needed because getProfileSetting suspends. The overlay path is taken only
        // when the setting equals "yes" exactly, so a null or any other value falls back to the
        // toast.
        launch {
            // If DrawOverAppsPermission is granted and block mode is on show alert over screen else show toast using StyleableToast
            if (appContext.isDrawOverAppsPermissionGranted() && settingsRepository.getProfileSetting("SCREEN_TIME_BLOCK_MODE") == "yes") {
                appContext.startService(createScreenLimitServiceIntent(target, message, helpMessage))
            } else {
                // The coroutine runs on GlobalScope's default dispatcher, off the main thread, so
                // the toast is posted to the main looper. helpMessage is not shown on this path.
                Handler(Looper.getMainLooper()).post {
                    (StyleableToast.makeText(appContext, message, Toast.LENGTH_LONG, R.style.ScreenLimitToast)).show()
                }
            }
        }
    }

    /**
     * Without overlay permission nothing is stopped, which matches showAlert, since it starts no
     * service in that case.
     */
    fun removeAlert(target: TARGET) {

        // if screen limit alert is displayed remove it
        if (appContext.isDrawOverAppsPermissionGranted()) {
            val intent = when (target) {
                TARGET.SCREEN_TIME -> Intent(appContext, ScreenTimeOverlayService::class.java)

                TARGET.USAGE_HOURS -> Intent(appContext, UsageHoursOverlayService::class.java)

            }
            appContext.stopService(intent)
        }
    }

    private fun createScreenLimitServiceIntent(
        target: TARGET,
        message: String,
        helpMessage: String
    ): Intent {
        val intent = when (target) {
            TARGET.SCREEN_TIME -> Intent(appContext, ScreenTimeOverlayService::class.java)

            TARGET.USAGE_HOURS -> Intent(appContext, UsageHoursOverlayService::class.java)

        }

        // onStartCommand in the shared base service reads these extras back under the same keys.
        intent.putExtras(Bundle().apply {
            putString(ScreenAlertOverlayService.EXTRA_MESSAGE, message)
            putString(ScreenAlertOverlayService.EXTRA_HELP_MESSAGE, helpMessage)
        })
        return intent
    }
}
