package `in`.miriren.tvusage

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import `in`.miriren.tvusage.purchase.PurchaseManager
import org.junit.After
import org.junit.Before
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import java.time.Duration

/**
 * Base of the tests: the app as Robolectric starts it from the manifest (TVUsageApp, with Koin),
 * and the inputs the system would give it.
 */
abstract class AppTest : KoinComponent {
    val app: Application get() = RuntimeEnvironment.getApplication()

    // The framework's clock starts on its own date: set it to now, as the app's own code reads now.
    @Before
    fun setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @After
    fun stopApp() {
        idle()
        stopKoin()
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper while the app's background coroutines work, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            idle(50)
            Thread.sleep(20)
        }
    }

    /** Types [digits] on the PIN screen's keypad. */
    fun Activity.type(digits: String) {
        val ids = listOf(R.id.zero_button, R.id.one_button, R.id.two_button, R.id.three_button, R.id.four_button,
            R.id.five_button, R.id.six_button, R.id.seven_button, R.id.eight_button, R.id.nine_button)
        digits.forEach { findViewById<View>(ids[it - '0']).performClick() }
    }

    fun usageEvent(packageName: String, timeStamp: Long, type: Int) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(packageName).setClass("$packageName.Main")
                .setTimeStamp(timeStamp).setEventType(type).build()
        )
    }

    fun setUsageAccess(granted: Boolean) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:get_usage_stats", Process.myUid(),
            app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    /** A purchase reported as the store would report it: the only way the app becomes paid. */
    fun reportPurchase() {
        val purchase = Purchase("""{"productId":"premium_upgrade_2020","purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "")
        getKoin().get<PurchaseManager>().onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
    }

    fun installApp(packageName: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
    }
}
