package logging

import android.content.Context
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.LogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Records a critical log entry for this app, which the critical logs screen shows.
 */
object Logger : KoinComponent {
    fun log(message: String) {
        val context = get<Context>()
        val database = get<AppDatabase>()
        val entry = LogEntry(timestamp = System.currentTimeMillis(), packageName = context.packageName, message = message)
        GlobalScope.launch(Dispatchers.IO) { database.logDao().insert(entry) }
    }
}
