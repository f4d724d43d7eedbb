/*
 * Lists the logs recorded over the last seven days in a one-column list, in the reverse of the
 * order the DAO returns them, and starts CriticalLogger in a separate coroutine. Each log becomes
 * a LogItem row in logSection, which the adapter shows.
 */
package `in`.miriren.tvusage.logger

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Section
import debug.DebugLog
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.databinding.ActivityCriticalLogsBinding
import `in`.miriren.tvusage.repo.AppInfoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logs.CriticalLogger
import logs.LogItem
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.koin.android.ext.android.inject

class ShowCriticalLogsActivity : AppCompatActivity() {
    lateinit var binding: ActivityCriticalLogsBinding

    private val database: AppDatabase by inject()
    private val appInfoRepository: AppInfoRepository by inject()
    private val logSection = Section()
    /**
     * Rows added to logSection appear through this adapter because the Section is its only group.
     */
    private val adapter = GroupAdapter<GroupieViewHolder>().apply { add(logSection) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCriticalLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.logsRecycler.setNumColumns(1)
        binding.logsRecycler.adapter = adapter

        lifecycleScope.launch {
            val logs = withContext(Dispatchers.IO) {
                // The cutoff is the current time minus seven days, in epoch milliseconds. The
                // query runs on the IO dispatcher, and the loop below resumes in lifecycleScope on
                // the main thread, where adding to logSection is allowed.
                database.logDao().getLogsSince(DateTime().minusDays(7).millis)
            }

            for (log in logs.reversed()) {
                DebugLog.log(log.toString())
                // hh is the 12-hour clock and aa adds the AM/PM marker.
                val time = DateTimeFormat.forPattern("dd MMM yyyy  -  hh:mm:ss aa").print(log.timestamp)
                logSection.add(LogItem("=== $time === ${appInfoRepository.getAppName(log.packageName)} > ${log.message}"))
            }
        }

        lifecycleScope.launch {
            // This runs in its own coroutine, so it does not wait for the logs to load, and it is
            // cancelled with the activity's lifecycle.
            CriticalLogger.start()
        }
    }
}
