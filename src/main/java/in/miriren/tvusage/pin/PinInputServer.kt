/*
 * Runs an HTTP server on port 8888 that serves the HTML pages from PinInputServerResponse. It
 * checks a PIN posted from another device against the profile's "PIN" setting. A caller registers
 * a callback with addCallback. While one is set, POST requests are checked and all other methods
 * get the PIN form, and a correct PIN triggers success. Wrong PINs are counted in shared fields,
 * and five in a row block every PIN for thirty seconds.
 */
package `in`.miriren.tvusage.pin

import android.content.Context
import android.os.SystemClock
import fi.iki.elonen.NanoHTTPD
import `in`.miriren.tvusage.repo.SettingsRepository
import java.net.BindException
import kotlinx.coroutines.runBlocking

class PinInputServer(context: Context, private val settingsRepository: SettingsRepository) : NanoHTTPD(8888) {
    private var pinInputServerCallback: PinInputServerCallback? = null
    private val pinInputServerResponse = PinInputServerResponse(context)
    private var failedAttempts = 0
    private var lockedOutUntil = 0L

    interface PinInputServerCallback {
        fun success()
    }

    fun addCallback(callback: PinInputServerCallback) {
        this.pinInputServerCallback = callback
    }

    fun removeCallback() {
        this.pinInputServerCallback = null
    }

    /**
     * The cases are tried in order, so with no callback registered even a POST gets the idle page
     * and no PIN check runs.
     */
    override fun serve(session: IHTTPSession?): Response = when {
        // no action available
        pinInputServerCallback == null -> {
            newFixedLengthResponse(pinInputServerResponse.noActionsAvailable)
        }

        // check the submitted pin on post requests; after MAX_FAILED_ATTEMPTS wrong ones in a row
        // every pin is refused for LOCK_OUT_MILLIS. One check runs at a time, so parallel guesses
        // all count.
        session?.method in listOf(NanoHTTPD.Method.POST) -> {
            // parseBody must run first so that the form field from a POST body appears in
            // session.parameters.
            session!!.parseBody(HashMap())
            synchronized(this) { runBlocking {
                val pin = settingsRepository.getProfileSetting("PIN")
                val submittedPin = session.parameters["pin"]
                // During a lockout even the correct PIN fails, and the failure counter is not
                // advanced.
                if (SystemClock.elapsedRealtime() < lockedOutUntil) {
                    newFixedLengthResponse(pinInputServerResponse.pinUnlockFailed)
                } else if(submittedPin?.get(0) == pin) {
                    //correct pin entered
                    failedAttempts = 0
                    // success runs while the lock on this server is held, on the thread handling
                    // the request.
                    pinInputServerCallback?.success()
                    session.parameters.clear()
                    newFixedLengthResponse(pinInputServerResponse.pinUnlockSuccessful)
                } else {
                    //incorrect pin entered
                    if (++failedAttempts >= MAX_FAILED_ATTEMPTS) {
                        // For example, the fifth wrong PIN makes failedAttempts 5, which resets it
                        // to 0 and sets lockedOutUntil 30000 ms past now. Once that time passes,
                        // five more wrong PINs start a new lockout.
                        failedAttempts = 0
                        lockedOutUntil = SystemClock.elapsedRealtime() + LOCK_OUT_MILLIS
                    }
                    newFixedLengthResponse(pinInputServerResponse.pinUnlockFailed)
                }
            } }
        }

        // show pin input page
        else -> {
            newFixedLengthResponse(pinInputServerResponse.enterPinToUnlock)
        }
    }

    fun startServer() {
        try {
            // A BindException, as when port 8888 is already taken, is swallowed, so the caller
            // sees no error and gets no running server from this instance.
            start()
        } catch (e: BindException) {
            //ignore
        }
    }

    companion object {
        private const val MAX_FAILED_ATTEMPTS = 5
        private const val LOCK_OUT_MILLIS = 30_000L
    }
}
