package `in`.miriren.tvusage.pin

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import `in`.miriren.tvusage.repo.SettingsRepository
import java.net.BindException
import kotlinx.coroutines.runBlocking

class PinInputServer(context: Context, private val settingsRepository: SettingsRepository) : NanoHTTPD(8888) {
    private var pinInputServerCallback: PinInputServerCallback? = null
    private val pinInputServerResponse = PinInputServerResponse(context)

    interface PinInputServerCallback {
        fun success()
    }

    fun addCallback(callback: PinInputServerCallback) {
        this.pinInputServerCallback = callback
    }

    fun removeCallback() {
        this.pinInputServerCallback = null
    }

    override fun serve(session: IHTTPSession?): Response = when {
        // no action available
        pinInputServerCallback == null -> {
            newFixedLengthResponse(pinInputServerResponse.noActionsAvailable)
        }

        // check the submitted pin on post requests
        session?.method in listOf(NanoHTTPD.Method.POST) -> {
            session!!.parseBody(HashMap())
            runBlocking {
                val pin = settingsRepository.getProfileSetting("PIN")
                val submittedPin = session.parameters["pin"]
                if(submittedPin?.get(0) == pin) {
                    //correct pin entered
                    pinInputServerCallback?.success()
                    session.parameters.clear()
                    newFixedLengthResponse(pinInputServerResponse.pinUnlockSuccessful)
                } else {
                    //incorrect pin entered
                    newFixedLengthResponse(pinInputServerResponse.pinUnlockFailed)
                }
            }
        }

        // show pin input page
        else -> {
            newFixedLengthResponse(pinInputServerResponse.enterPinToUnlock)
        }
    }

    fun startServer() {
        try {
            start()
        } catch (e: BindException) {
            //ignore
        }
    }
}
