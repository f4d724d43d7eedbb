package `in`.miriren.tvusage.usagehours

import android.os.Bundle
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

/**
 * Adds a usage-hours window for an app, or puts a new window in place of an old one. A window is
 * stored as two instants today; an end before the start runs into the next day.
 */
class SetUsageHoursActivity : AppCompatActivity(R.layout.activity_set_usage_hours) {
    private val settingsRepository: SettingsRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra("SET_USAGE_HOURS_PACKAGE_NAME")!!
        val isUpdate = intent.getStringExtra("SET_USAGE_HOURS_MODE") == "SET_USAGE_HOURS_MODE_UPDATE"
        val oldStart = intent.getLongExtra("SET_USAGE_HOURS_MODE_UPDATE_START", 0)
        val oldEnd = intent.getLongExtra("SET_USAGE_HOURS_MODE_UPDATE_END", 0)

        val startPicker = findViewById<TimePicker>(R.id.start_time_picker)
        val endPicker = findViewById<TimePicker>(R.id.end_time_picker)
        startPicker.setIs24HourView(true)
        endPicker.setIs24HourView(true)
        if (isUpdate) {
            startPicker.show(DateTime(oldStart))
            endPicker.show(DateTime(oldEnd))
        }

        findViewById<MaterialButton>(R.id.save_usage_hours_button).setOnClickListener {
            val start = startPicker.toInstantToday()
            val end = endPicker.toInstantToday().let { if (it <= start) DateTime(it).plusDays(1).millis else it }
            lifecycleScope.launch {
                if (isUpdate) {
                    // The delete keeps a row whose end equals the end bound, so the bound is one
                    // past the old end.
                    settingsRepository.deleteUsageHours(packageName, oldStart, oldEnd + 1)
                }
                settingsRepository.addUsageHours(packageName, start, end)
                finish()
            }
        }
    }

    private fun TimePicker.show(time: DateTime) {
        hour = time.hourOfDay
        minute = time.minuteOfHour
    }

    private fun TimePicker.toInstantToday(): Long =
        DateTime().withTimeAtStartOfDay().withHourOfDay(hour).withMinuteOfHour(minute).millis
}
