package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.VideoDecision
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDecisionDao {
    /**
     * One row per (videoId, childProfileId): a later decision replaces the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(decision: VideoDecision): Long

    @Delete
    suspend fun delete(decision: VideoDecision)

    @Query("SELECT * FROM video_decisions WHERE videoId = :videoId AND childProfileId = :childProfileId LIMIT 1")
    suspend fun getDecision(videoId: String, childProfileId: Long): VideoDecision?

    @Query("SELECT * FROM video_decisions WHERE childProfileId = :childProfileId AND decision = :decision")
    fun getDecisionsByTypeFlow(childProfileId: Long, decision: DecisionType): Flow<List<VideoDecision>>

    @Query("SELECT * FROM video_decisions WHERE childProfileId = :childProfileId AND decision = :decision")
    suspend fun getDecisionsByType(childProfileId: Long, decision: DecisionType): List<VideoDecision>

    @Query("SELECT * FROM video_decisions WHERE decision = 'BLOCK'")
    suspend fun getAllBlocked(): List<VideoDecision>

    @Query("SELECT * FROM video_decisions WHERE decision = 'ALLOW'")
    suspend fun getAllAllowed(): List<VideoDecision>

    @Query("DELETE FROM video_decisions WHERE videoId = :videoId AND childProfileId = :childProfileId")
    suspend fun deleteByVideoAndProfile(videoId: String, childProfileId: Long)
}
