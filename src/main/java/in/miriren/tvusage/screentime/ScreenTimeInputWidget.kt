/*
 * A horizontal row inflated from view_screen_time_input. bind fills it in, and the hours and
 * minutes getters read the typed text back on every call.
 */
package `in`.miriren.tvusage.screentime

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import `in`.miriren.tvusage.R
import util.getDayName

/**
 * One row of SetScreenTimeActivity: the day's name and the hours and minutes allowed on it.
 */
class ScreenTimeInputWidget(context: Context) : LinearLayout(context) {
    var dayOfWeek = SetScreenTimeActivity.DEFAULT_DAY_INDEX
        private set
    /**
     * Empty or non-numeric text reads as 0, so "abc" gives 0 hours rather than an error.
     */
    val hours get() = findViewById<EditText>(R.id.hours_input).text.toString().toIntOrNull() ?: 0
    val minutes get() = findViewById<EditText>(R.id.minutes_input).text.toString().toIntOrNull() ?: 0

    init {
        orientation = HORIZONTAL
        // Inflating into this row attaches the layout's views as its children, so findViewById on
        // the row finds them.
        inflate(context, R.layout.view_screen_time_input, this)
    }

    fun bind(dayOfWeek: Int, hours: Int, minutes: Int) {
        this.dayOfWeek = dayOfWeek
        findViewById<TextView>(R.id.day_name).text = getDayName(context, dayOfWeek)
        findViewById<EditText>(R.id.hours_input).setText(hours.toString())
        findViewById<EditText>(R.id.minutes_input).setText(minutes.toString())
    }
}
