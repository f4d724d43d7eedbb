/*
 * Answers app lookups through the platform PackageManager and turns a missing package into a
 * fallback value instead of an exception. Single-package lookups catch NameNotFoundException,
 * while getAllPackageList scans installed applications and filters them down to package names.
 */
package `in`.miriren.tvusage.repo

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import `in`.miriren.tvusage.R

class AppInfoRepositoryImpl(
    private val context: Context,
    private val packageManager: PackageManager
) : AppInfoRepository {
    /**
     * A lookup with no flags is enough, and only the not-found exception yields false.
     */
    override fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * An unknown package gets the fixed label "???" instead of failing.
     */
    override fun getAppName(packageName: String): String {
        return try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(info).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            "???"
        }
    }

    /**
     * A missing package falls back to a bundled icon, and the result can still be null because
     * getDrawable is nullable.
     */
    override fun getAppIcon(packageName: String): Drawable? {
        return try {
            packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            context.getDrawable(R.drawable.ic_android_white)
        }
    }

    /**
     * Non-system apps always pass; a system app passes only if its name starts with a listed
     * prefix, so "com.amazon" keeps every package beginning with it.
     */
    override fun getAllPackageList(): List<String> {
        val flags = PackageManager.GET_META_DATA
        val apps: List<ApplicationInfo> = context.getPackageManager().getInstalledApplications(flags)
        // Keep user apps plus known media system apps, and hide this app itself
        return apps
            .filter { !isSystemPackage(it) || excludedSystemPackageNamePrefix().any { prefix -> it.packageName.startsWith(prefix) } }
            .filter { it.packageName != "in.miriren.tvusage" && it.packageName != "in.miriren.tvusage.debug" }
            .map { it.packageName }
    }

    private fun isSystemPackage(applicationInfo: ApplicationInfo): Boolean {
        // `and` binds tighter than `==`, and FLAG_SYSTEM is bit value 1, so this holds only when
        // that bit is set.
        return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 1
    }

    private fun excludedSystemPackageNamePrefix(): List<String> = listOf(
        "com.amazon",
        "com.nvidia.bbciplayer",
        "com.google.android.backdrop",
        "com.google.android.videos",
        "com.android.vending",
        "com.google.android.katniss",
        "com.netflix",
        "com.google.android.music",
        "com.plexapp",
        "com.google.android.youtube.tv",
        "com.google.android.packageinstaller",
        "com.android.tv.settings"
    )
}
