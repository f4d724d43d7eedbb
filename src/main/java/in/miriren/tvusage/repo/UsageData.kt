package `in`.miriren.tvusage.repo

/**
 * a wrapper class to hold used time in millis for a given package
 * @param packageName Application package name
 * @param timeUsed time used in millis
 */
data class UsageData(val packageName:String, val timeUsed:Long)
