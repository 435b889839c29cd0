/*
 * Room DAO for per-child watch history: insert adds or replaces an entry by primary key, and each
 * read filters on childProfileId, with list queries ordered newest timestamp first.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: WatchHistoryEntry): Long

    @Query("SELECT * FROM watch_history WHERE childProfileId = :childId ORDER BY timestamp DESC")
    fun getHistoryForChild(childId: Long): Flow<List<WatchHistoryEntry>>

    @Query("SELECT * FROM watch_history WHERE childProfileId = :childId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentForChild(childId: Long, limit: Int = 20): List<WatchHistoryEntry>

    /**
     * SUM yields NULL when no row matches, so this returns null rather than 0; only entries with
     * timestamp at or after startOfDayTimestamp count.
     */
    @Query("SELECT SUM(watchedDurationSeconds) FROM watch_history WHERE childProfileId = :childId AND timestamp >= :startOfDayTimestamp")
    suspend fun getWatchedSecondsToday(childId: Long, startOfDayTimestamp: Long): Long?

    @Query("SELECT videoId FROM watch_history WHERE childProfileId = :childId")
    suspend fun getWatchedVideoIds(childId: Long): List<String>
}
