/*
 * Inflates tv_settings and binds its views once: the TV's model and IP texts, the navigation
 * buttons, the lock switch row and four custom widgets. Each property keeps its view's concrete
 * type.
 */
package `in`.miriren.tvusage.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.lastfewdays.LastFewDaysChartView
import `in`.miriren.tvusage.screentime.ScreenTimeWidget
import `in`.miriren.tvusage.usagehours.UsageHoursWidget
import `in`.miriren.tvusage.widget.OverrideHoursWidget

/**
 * View binding of tv_settings.
 */
class TvSettingsBinding private constructor(val root: View) {
    val androidTvModel: TextView = root.findViewById(R.id.android_tv_model)
    val androidTvIp: TextView = root.findViewById(R.id.android_tv_ip)
    val apps: MaterialButton = root.findViewById(R.id.apps)
    val settings: MaterialButton = root.findViewById(R.id.settings)
    val totalWeeklyAppUsageTime: MaterialButton = root.findViewById(R.id.total_weekly_app_usage_time)
    val restrictedProfile: MaterialButton = root.findViewById(R.id.restricted_profile)
    /**
     * The switch and its container are separate properties, so each can be handled on its own.
     */
    val lockAppSwitch: SwitchMaterial = root.findViewById(R.id.lock_app_switch)
    val lockAppSwitchContainer: View = root.findViewById(R.id.lock_app_switch_container)
    /**
     * The custom widgets are typed directly, so callers can reach their own methods, such as
     * initialise, without casting.
     */
    val usageHoursWidget: UsageHoursWidget = root.findViewById(R.id.usage_hours_widget)
    val screenTimeWidget: ScreenTimeWidget = root.findViewById(R.id.screen_time_widget)
    val lastFewDaysWidget: LastFewDaysChartView = root.findViewById(R.id.last_few_days_widget)
    val overrideHoursWidget: OverrideHoursWidget = root.findViewById(R.id.override_hours_widget)

    companion object {
        // Inflated with no parent, so root is not attached anywhere yet.
        fun inflate(inflater: LayoutInflater) = TvSettingsBinding(inflater.inflate(R.layout.tv_settings, null, false))
    }
}
