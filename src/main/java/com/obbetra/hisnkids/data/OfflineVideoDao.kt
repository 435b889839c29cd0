package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.OfflineVideo
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineVideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(video: OfflineVideo)

    @Query("SELECT * FROM offline_videos ORDER BY downloadedAt DESC")
    fun getAll(): Flow<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos WHERE videoId = :videoId")
    suspend fun getById(videoId: String): OfflineVideo?

    /**
     * Null, not 0, when no video is stored.
     */
    @Query("SELECT SUM(fileSizeBytes) FROM offline_videos")
    fun getTotalSize(): Flow<Long?>

    @Query("DELETE FROM offline_videos WHERE videoId = :videoId")
    suspend fun deleteById(videoId: String)
}
