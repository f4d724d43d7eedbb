package util

import android.content.Context
import `in`.miriren.tvusage.R
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/**
 * The name of a screen-time day: 0 is every day, 1 to 7 are Monday to Sunday.
 */
fun getDayName(context: Context, day: Int): String =
    if (day == 0) context.getString(R.string.every_day)
    else DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.getDefault())
