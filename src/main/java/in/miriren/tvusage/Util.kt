/*
 * Shared helpers for formatting usage times, checking usage-access and overlay permissions,
 * showing toasts, building settings and launch intents, and deriving a four-digit admin PIN from
 * the current date.
 */
package `in`.miriren.tvusage

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.format.Formatter
import android.util.TypedValue
import android.widget.Toast
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

/**
 * A null input gives "0 m" with a space, while zero gives "0m". Minutes are truncated, so
 * 5,400,000 ms becomes 90 minutes and "1h 30m", and 59,999 ms becomes "0m".
 */
fun getFormattedUsageTime(millis: Long?): String {
  if (millis == null) return "0 m"

  val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
  val hours = Pair(minutes / 60, minutes % 60)

  return if (hours.first > 0) "${hours.first}h ${hours.second}m" else "${hours.second}m"
}

fun Long.getFormattedUsageTime() = getFormattedUsageTime(this)

/**
 * Only MODE_ALLOWED counts as granted, so the default mode, which leaves the decision to the
 * system permission, returns false.
 */
fun isUsageAccessPermissionGranted(context: Context): Boolean {
  val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
  return appOpsManager.checkOpNoThrow(
    "android:get_usage_stats", Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
}

/**
 * Below API 23 the overlay permission is granted at install time, so the check returns true.
 */
fun isDrawOverAppsPermissionGranted(context: Context) =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(context) else true

/**
 * The Kotlin extension and the top-level function would compile to the same static signature, so
 * the JvmName keeps them apart. The same holds for the two toast helpers below.
 */
@JvmName("isDrawOverAppsPermissionGrantedFor")
fun Context.isDrawOverAppsPermissionGranted() = isDrawOverAppsPermissionGranted(this)

/**
 * applyDimension returns a float and toInt truncates it: 3 dp at density 1.5 gives 4.5, which
 * becomes 4 px.
 */
fun convertDpToPx(resources: Resources, dp: Int): Int {
  return TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
  ).toInt()
}

fun Context.showLongToast(message: String) {
  Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Context.showLongToast(stringRes: Int) {
  Toast.makeText(this, getString(stringRes), Toast.LENGTH_LONG).show()
}

@JvmName("showLongToastIn")
fun showLongToast(context: Context, message: String) = context.showLongToast(message)

fun Context.showShortToast(message: String) {
  Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.showShortToast(stringRes: Int) {
  Toast.makeText(this, getString(stringRes), Toast.LENGTH_SHORT).show()
}

@JvmName("showShortToastIn")
fun showShortToast(context: Context, stringRes: Int) = context.showShortToast(stringRes)

/**
 * Defaults of 0 for both animations mean the finish plays no transition.
 */
fun Activity.finishWithTransition(enterAnim: Int = 0, exitAnim: Int = 0) {
  finish()
  overridePendingTransition(enterAnim, exitAnim)
}

/**
 * formatIpAddress turns the integer address from the current Wi-Fi connection into dotted form.
 */
fun getDeviceIpAddress(context: Context): String {
  val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
  return Formatter.formatIpAddress(wm!!.connectionInfo.ipAddress)
}

/**
 * Computed again on every read, so the PIN changes when the date does.
 */
val adminPin: String @JvmName("adminPin") get() = getAdminPin()

/**
 * Each of year, month, day and Joda day of week (Monday 1 to Sunday 7) is reduced to a single
 * digit, so the PIN always has four digits.
 */
fun getAdminPin(): String {
  val now = DateTime.now()

  return "${sum(now.year.toString())}${sum(now.monthOfYear.toString())}${sum(
    now.dayOfMonth.toString())}${sum(now.dayOfWeek.toString())}"
}

// Adds up the digits repeatedly until a single digit remains.
private tailrec fun sum(input: String): String {
  // Recursion stops at one character. "29" sums to 11, then to "2", and an empty string gives "0".
  if (input.length == 1) return input

  var sum = 0
  input.forEach { sum += Character.getNumericValue(it) }

  return sum(sum.toString())
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
 */
fun createAppInfoIntent(packageName: String): Intent {
  return Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")
  ).apply {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}

/**
 * Prefers the TV (leanback) launch intent and falls back to the standard one. It returns null when
 * the package has neither.
 */
fun createLaunchIntent(packageManager: PackageManager, packageName: String): Intent? {
  return (packageManager.getLeanbackLaunchIntentForPackage(packageName)
    ?: packageManager.getLaunchIntentForPackage(packageName))?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
