package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogDao {

    @Insert
    fun insert(logEntry: LogEntry): Long

    /**
     * Entries from the given time on, oldest first.
     */
    @Query("SELECT * FROM logs WHERE timestamp >= :sinceMillis ORDER BY timestamp ASC")
    fun getLogsSince(sinceMillis: Long): List<LogEntry>
}
