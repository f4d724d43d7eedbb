package logs

import logging.Logger

/**
 * Records crashes as critical log entries: once started, an uncaught exception is logged before
 * the handler that was there before takes it.
 */
object CriticalLogger {
    private var started = false

    suspend fun start() {
        if (started) return
        started = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Logger.log("Crash in ${thread.name}: $throwable")
            previous?.uncaughtException(thread, throwable)
        }
    }
}
