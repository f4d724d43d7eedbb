/*
 * Shows a PIN screen that behaves in one of four ways, picked by the PIN_MODE_KEY extra of the
 * launching intent: set a PIN, remove it, unlock and return a result, or unlock a locked app.
 * setPinScreen reads that mode and sets the message, the button text and the click handler;
 * onCreate calls it and onResume calls it again. In both unlock modes it also shows the device IP
 * and a QR code for port 8888, and it registers a callback on the injected PinInputServer whose
 * success() ends the screen the same way a correct local entry does. The server is started in
 * onCreate, loses its callback in onPause and is stopped in onDestroy.
 */
package `in`.miriren.tvusage.pin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.adminPin
import `in`.miriren.tvusage.getDeviceIpAddress
import `in`.miriren.tvusage.showShortToast
import `in`.miriren.tvusage.applock.AppLockManager
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.SettingsRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.glxn.qrgen.android.QRCode

import org.koin.android.ext.android.inject

class PinActivity : AppCompatActivity(R.layout.activity_pin) {
    private val settingsRepository by inject<SettingsRepository>()

    private val appInfoRepository by inject<AppInfoRepository>()

    private val appLockManager by inject<AppLockManager>()

    /**
     * Looks up the PinView on every read, so each click handler gets whatever is typed at the
     * moment it runs.
     */
    private val pin: String
        get() {
            val pinView = findViewById<PinView>(R.id.pin_view)
            return pinView.pin
        }

    private val pinInputServer by inject<PinInputServer>()

    /**
     * In UNLOCK_APP mode, backing out first opens the home screen. Every mode then finishes
     * without setResult, so a caller waiting for a result gets Android's default cancelled result,
     * not PIN_UNLOCK_SUCCESS.
     */
    override fun onBackPressed() {
        if (intent.getStringExtra(PIN_MODE_KEY) == PIN_MODE_VALUE_UNLOCK_APP) {
            openLauncher()
        }

        finish()
    }

    /**
     * An ACTION_MAIN intent with CATEGORY_HOME starts the device's home screen.
     */
    private fun openLauncher() {
        startActivity(Intent(Intent.ACTION_MAIN).also {
            it.addCategory(Intent.CATEGORY_HOME)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The server starts once per activity instance, before setPinScreen attaches a callback to
        // it in the unlock modes.
        pinInputServer.startServer()

        setPinScreen()

        findViewById<MaterialButton>(R.id.close_action).setOnClickListener {
            openLauncher()
            finish()
        }
        // The close button stays visible only in UNLOCK_APP mode. Its click, like back in that
        // mode, goes home and then finishes.
        if (intent.getStringExtra(PIN_MODE_KEY) != PIN_MODE_VALUE_UNLOCK_APP) {
            findViewById<MaterialButton>(R.id.close_action).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs again on resume because onPause drops the server callback, and re-running the
        // unlock branches registers it again. Each run replaces the button's click listener.
        setPinScreen()
    }

    override fun onPause() {
        super.onPause()

        // While paused, no callback is attached, so a server success does not touch this screen.
        pinInputServer.removeCallback()
    }

    override fun onDestroy() {
        pinInputServer.stop()
        super.onDestroy()
    }

    private fun setPinScreen() {
        // A missing or unknown mode matches no branch, so the layout keeps its defaults and the
        // button has no handler.
        when (intent.getStringExtra(PIN_MODE_KEY)) {

            PIN_MODE_VALUE_DISABLE -> {
                findViewById<TextView>(R.id.pin_message).text = getString(R.string.pin_mode_disable_message)
                findViewById<MaterialButton>(R.id.pin_action).text = getString(R.string.pin_disable)
                findViewById<MaterialButton>(R.id.pin_action).setOnClickListener {
                    lifecycleScope.launch {
                        val enteredPin = pin
                        // Disabling accepts either the stored profile PIN or adminPin. Any other
                        // entry shakes the lock icon and shows a toast.
                        if (enteredPin != settingsRepository.getProfileSetting("PIN") && enteredPin != adminPin) {
                            val anim = AnimationUtils.loadAnimation(this@PinActivity, R.anim.shake)
                            findViewById<ImageView>(R.id.pin_lock_image_view).startAnimation(anim)
                            showShortToast(applicationContext, R.string.pin_incorrect)
                        } else {
                            findViewById<ImageView>(R.id.pin_lock_image_view)
                                .setImageResource(R.drawable.ic_lock_open)
                            // The 300 ms delay keeps the open-lock icon on screen before the PIN
                            // setting and every locked app are deleted and the screen closes.
                            lifecycleScope.launch {
                                delay(300)
                                settingsRepository.deleteProfileSetting("PIN")
                                settingsRepository.deleteAllLockedApps()
                                finish()
                            }
                        }
                    }
                }
            }
            PIN_MODE_VALUE_ENABLE -> {
                findViewById<TextView>(R.id.pin_message).text = getString(R.string.pin_mode_enable_message)
                findViewById<MaterialButton>(R.id.pin_action).text = getString(R.string.pin_enable)
                findViewById<MaterialButton>(R.id.pin_action).setOnClickListener {
                    lifecycleScope.launch {
                        // Saves the current entry as the profile PIN with no comparison, then
                        // shows a toast and finishes.
                        settingsRepository.setProfileSetting("PIN", pin)
                        showShortToast(applicationContext, R.string.pin_set_success)
                        finish()
                    }
                }
            }
            PIN_MODE_VALUE_UNLOCK -> {
                findViewById<TextView>(R.id.unlock_from_mobile_text_view).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.remote_unlock_message, getDeviceIpAddress(applicationContext))
                }

                // The QR code holds the same IP as the message above, as an http URL on port 8888,
                // for opening from a phone.
                val myBitmap = QRCode.from("http://${getDeviceIpAddress(applicationContext)}:8888")
                    .bitmap()
                findViewById<ImageView>(R.id.qr_code_image_view).apply {
                    visibility = View.VISIBLE
                    setImageBitmap(myBitmap)
                }
                pinInputServer.addCallback(object : PinInputServer.PinInputServerCallback {
                    override fun success() {
                        lifecycleScope.launch {
                            // The callback is removed before the 800 ms pause, so the server no
                            // longer reaches this screen while the open-lock icon shows.
                            pinInputServer.removeCallback()
                            findViewById<ImageView>(R.id.pin_lock_image_view)
                                .setImageResource(R.drawable.ic_lock_open)
                            delay(800)
                            // PIN_UNLOCK_SUCCESS (1002) is sent back as the result code; the
                            // caller reads it in its activity-result handling.
                            setResult(PIN_UNLOCK_SUCCESS)
                            finish()
                        }
                    }

                })
                findViewById<TextView>(R.id.pin_message).text = getString(R.string.pin_mode_unlock_message)
                findViewById<MaterialButton>(R.id.pin_action).text = getString(R.string.pin_unlock)
                findViewById<MaterialButton>(R.id.pin_action).setOnClickListener {
                    lifecycleScope.launch {
                        // Here only the stored profile PIN unlocks; adminPin is not accepted,
                        // unlike in disable mode.
                        if (pin != settingsRepository.getProfileSetting("PIN")) {
                            val anim = AnimationUtils.loadAnimation(this@PinActivity, R.anim.shake)
                            findViewById<ImageView>(R.id.pin_lock_image_view).startAnimation(anim)
                            showShortToast(applicationContext, R.string.pin_incorrect)
                        } else {
                            findViewById<ImageView>(R.id.pin_lock_image_view)
                                .setImageResource(R.drawable.ic_lock_open)
                            delay(300)
                            setResult(PIN_UNLOCK_SUCCESS)
                            finish()
                        }
                    }
                }
            }
            PIN_MODE_VALUE_UNLOCK_APP -> {
                findViewById<TextView>(R.id.unlock_from_mobile_text_view).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.remote_unlock_message, getDeviceIpAddress(applicationContext))
                }

                val myBitmap = QRCode.from("http://${getDeviceIpAddress(applicationContext)}:8888")
                    .bitmap()
                findViewById<ImageView>(R.id.qr_code_image_view).apply {
                    visibility = View.VISIBLE
                    setImageBitmap(myBitmap)
                }

                pinInputServer.addCallback(object : PinInputServer.PinInputServerCallback {
                    override fun success() {
                        lifecycleScope.launch {
                            pinInputServer.removeCallback()
                            findViewById<ImageView>(R.id.pin_lock_image_view)
                                .setImageResource(R.drawable.ic_lock_open)
                            delay(800)
                            // Instead of returning a result, this mode tells AppLockManager to
                            // release the app whose unlock is in progress.
                            appLockManager.unlockApp()
                            finish()
                        }
                    }

                })
                // The message names the app being unlocked. If no unlock is in progress, the null
                // package falls back to "" before getAppName is called.
                findViewById<TextView>(R.id.pin_message).text =
                    getString(
                        R.string.pin_mode_unlock_app,
                        appInfoRepository.getAppName(appLockManager.appUnlockCurrentlyInProgress ?: "")
                    )
                findViewById<MaterialButton>(R.id.pin_action).text = getString(R.string.pin_unlock)
                findViewById<MaterialButton>(R.id.pin_action).setOnClickListener {
                    lifecycleScope.launch {
                        if (pin != settingsRepository.getProfileSetting("PIN")) {
                            val anim = AnimationUtils.loadAnimation(this@PinActivity, R.anim.shake)
                            findViewById<ImageView>(R.id.pin_lock_image_view).startAnimation(anim)
                            showShortToast(applicationContext, R.string.pin_incorrect)
                        } else {
                            findViewById<ImageView>(R.id.pin_lock_image_view)
                                .setImageResource(R.drawable.ic_lock_open)
                            delay(300)
                            appLockManager.unlockApp()
                            finish()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The intent extra is compared against these mode strings. The name PIN_MODE_VALUE_ENABLE
         * maps to the string "pin_mode_value_set".
         */
        const val PIN_MODE_KEY = "pin_mode_key"

        const val PIN_MODE_VALUE_ENABLE = "pin_mode_value_set"

        const val PIN_MODE_VALUE_DISABLE = "pin_mode_value_disable"

        const val PIN_MODE_VALUE_UNLOCK = "pin_mode_value_unlock"

        const val PIN_MODE_VALUE_UNLOCK_APP = "pin_mode_value_unlock_app"

        /**
         * These are request and result codes for callers. Within this class only
         * PIN_UNLOCK_SUCCESS is used, as the result code.
         */
        const val PIN_UNLOCK_REQUEST_SET_TIME = 1000

        const val PIN_UNLOCK_REQUEST_RESET_TIME = 1001

        const val PIN_UNLOCK_SUCCESS = 1002

        const val PIN_UNLOCK_REQUEST_LOCK_APP = 1004

        const val PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS = 1005

        const val PIN_UNLOCK_REQUEST_UPDATE_USAGE_HOURS = 1006
    }
}
