/*
 * Declares the Koin dependency graph: appModule wires Android system services, shared preferences,
 * the Room database and the app's managers, and repoModule binds each repository interface to its
 * implementation. Every entry is a single definition, so one instance is shared per Koin container
 * and is built lazily on first request. Each get() resolves its argument by type when the owner is
 * built, so entries can be declared in any order. Both modules must be loaded into the same
 * container, with androidContext set at start, or those lookups fail.
 */
package `in`.miriren.tvusage.di

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import alerts.AlertRepository
import androidx.room.Room
import com.rvalerio.fgchecker.AppChecker
import `in`.miriren.tvusage.applock.AppLockManager
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.home.UsageTileLongPressAlertDialog
import `in`.miriren.tvusage.migration.SharedPreferencesToRoomMigration
import `in`.miriren.tvusage.pin.PinInputServer
import `in`.miriren.tvusage.purchase.PurchaseManager
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.AppInfoRepositoryImpl
import `in`.miriren.tvusage.repo.AppUsageRepository
import `in`.miriren.tvusage.repo.AppUsageRepositoryImpl
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.repo.SettingsRepositoryImpl
import `in`.miriren.tvusage.screenalert.ScreenAlert
import `in`.miriren.tvusage.settings.SettingsViewModel
import `in`.miriren.tvusage.screentime.ScreenTimeManager
import `in`.miriren.tvusage.usagehours.UsageHoursManager
import lock.LockRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import screenlimit.ScreenLimitRepository

val appModule = module {
    // The system service is returned untyped, so the cast picks the type that get() callers
    // resolve.
    single<UsageStatsManager> { androidContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager }
    single<PackageManager> { androidContext().packageManager }
    // Preferences file "settings" in private mode; the same instance also feeds the Room migration
    // below.
    single<SharedPreferences> { androidContext().getSharedPreferences("settings", Context.MODE_PRIVATE) }
    single { PurchaseManager(get()) }
    single { 
        PinInputServer(
            context = get(),
            settingsRepository = get()
        ) 
    }
    single { 
        AppChecker()
    }
    single { ScreenAlert(get(), get()) }
    single {
        ScreenTimeManager(
            appContext = get(),
            settingsRepository = get(),
            appUsageRepository = get(),
            appInfoRepository = get(),
            screenAlert = get()
        )
    }
    single { AppLockManager(get(), get()) }
    single {
        UsageHoursManager(
            appContext = get(),
            settingsRepository = get(),
            screenAlert = get(),
            appInfoRepository = get()
        )
    }
    // Builds the database file "tvusage_db"; the registered MIGRATION_1_2 upgrades a version-1
    // file instead of leaving Room without a migration path.
    single {
        Room.databaseBuilder(
            get(),
            AppDatabase::class.java,
            "tvusage_db"
        ).addMigrations(AppDatabase.MIGRATION_1_2).build()
    }
    single {
        SharedPreferencesToRoomMigration(
            sharedPreferences = get(),
            appDatabase = get()
        )
    }
    single { UsageTileLongPressAlertDialog(get(), get()) }
    // As a single, this view model is one shared instance, not scoped to any screen.
    single { SettingsViewModel(get(), get(), get(), get()) }
    single { AlertRepository(get()) }
    single { ScreenLimitRepository(get()) }
    single { LockRepository(get(), get()) }
}

val repoModule = module {
    // Registered under the interface type, so constructors asking for AppUsageRepository receive
    // this implementation.
    single<AppUsageRepository> { AppUsageRepositoryImpl(get()) }
    single<AppInfoRepository> { AppInfoRepositoryImpl(get(), get()) }
    single<SettingsRepository> { SettingsRepositoryImpl(get(), get()) }
}
