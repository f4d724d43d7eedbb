/*
 * Declares lookups on installed apps: whether present, display name, icon, and the list of package
 * names.
 */
package `in`.miriren.tvusage.repo

import android.graphics.drawable.Drawable

interface AppInfoRepository {

    fun isAppInstalled(packageName: String): Boolean

    fun getAppName(packageName: String):String

    fun getAppIcon(packageName: String): Drawable?

    fun getAllPackageList(): List<String>
    
}
