/*
 * Starts an activity from its Kotlin class, passing string extras.
 */
package `in`.miriren.tvusage.screentime

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

/** The extra that SetScreenTimeActivity reads its package from. */
const val AppPackage = "EXTRA_PACKAGE_NAME"

fun Context.launchActivity(activity: KClass<out Activity>, vararg pairs: Pair<String, String>) {
    // Each pair becomes one string extra. If a key repeats, the last value wins.
    startActivity(Intent(this, activity.java).apply { pairs.forEach { (key, value) -> putExtra(key, value) } })
}
