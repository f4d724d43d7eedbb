/*
 * Sets up the app once per process: it prepares Joda time-zone data, starts Koin with the app and
 * repository modules, initializes purchases, then moves stored preferences into Room in the
 * background.
 */
package `in`.miriren.tvusage

import android.app.Application
import `in`.miriren.tvusage.di.appModule
import `in`.miriren.tvusage.di.repoModule
import `in`.miriren.tvusage.migration.SharedPreferencesToRoomMigration
import `in`.miriren.tvusage.purchase.PurchaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class TVUsageApp : Application(), CoroutineScope by GlobalScope {

  /**
   * Resolved lazily on first access, so neither injected property may be read before startKoin has
   * registered the modules.
   */
  private val purchaseManager: PurchaseManager by inject()
  private val sharedPreferencesToRoomMigration: SharedPreferencesToRoomMigration by inject()

  override fun onCreate() {
    super.onCreate()

    JodaTimeAndroid.init(this)

    startKoin {
      androidContext(this@TVUsageApp)
      modules(listOf(appModule, repoModule))
    }

    purchaseManager.initialize()

    // Runs on GlobalScope with the IO dispatcher, so onCreate returns without waiting and the
    // migration is tied to no component's lifetime.
    launch(Dispatchers.IO) {
      sharedPreferencesToRoomMigration.migrate()
    }
  }
}
