package `in`.miriren.tvusage.applock

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import `in`.miriren.tvusage.appcheck.AppCheckerService
import `in`.miriren.tvusage.appcheck.ForegroundAppListener
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Its lookups run one at a time, on a scope whose job clear() cancels.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppLockManager(private val applicationContext: Context, private val settingsRepository: SettingsRepository) :
    ForegroundAppListener, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)) {

    /**
     * Backed by a static field on AppCheckerService, so every instance and that service share one
     * value.
     */
    private var appRecentlyUnlocked: String?
        get() = AppCheckerService.APP_RECENTLY_UNLOCKED
        set(value) {
            AppCheckerService.APP_RECENTLY_UNLOCKED = value
        }

    var appUnlockCurrentlyInProgress: String?
        get() = AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS
        set(value) {
            AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS = value
        }

    override fun onForegroundAppChanged(packageName: String) {
        // Our own package is skipped, so showing PinActivity neither clears the unlock state nor
        // asks for a PIN for itself.
        if (packageName == applicationContext.packageName) {
            return
        }

        // Leaving the unlocked app forgets it, so coming back to it asks for the PIN again.
        if (packageName != appRecentlyUnlocked) {
            appRecentlyUnlocked = null
        }

        if (packageName != appUnlockCurrentlyInProgress) {
            appUnlockCurrentlyInProgress = null
        }

        // The lock lookup runs in a coroutine, and the two checks below read the shared fields
        // again at that point. Lookups run one at a time, so of two for the same package only the
        // first passes the checks.
        launch {
            if (
                settingsRepository.isAppLocked(packageName) &&
                packageName != appRecentlyUnlocked &&
                packageName != appUnlockCurrentlyInProgress
            ) {
                // Set before opening the PIN screen, so later foreground events for the same
                // package do not open a second one.
                appUnlockCurrentlyInProgress = packageName
                openPinActivity(packageName)
            }
        }
    }

    override fun clear() {
        coroutineContext.cancelChildren()
    }

    private fun openPinActivity(packageName: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            // NEW_TASK is required because this starts an activity from a non-activity context.
            applicationContext.startActivity(
                Intent(applicationContext, PinActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("pin_mode_key", "pin_mode_value_unlock_app")
            )
        }, 500)
    }

    /**
     * Marks the app whose unlock is in progress as recently unlocked.
     */
    fun unlockApp() {
        // If no unlock is in progress, this sets the recently unlocked app to null.
        appRecentlyUnlocked = appUnlockCurrentlyInProgress
    }

    /**
     * Forgets the recently unlocked app and any unlock in progress.
     */
    fun lockRecentlyUnlockedApp() {
        appRecentlyUnlocked = null
        appUnlockCurrentlyInProgress = null
    }
}
