package `in`.miriren.tvusage.appcheck

/**
 * Told by AppCheckerService about every change of the app in the foreground.
 */
interface ForegroundAppListener {

    fun onForegroundAppChanged(packageName: String)

    /**
     * Cancels the work still running for earlier changes, when the service stops.
     */
    fun clear()
}
