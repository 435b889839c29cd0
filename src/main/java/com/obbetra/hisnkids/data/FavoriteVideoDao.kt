/*
 * Declares the Room queries for a child's favorite videos: a conflict-ignoring insert, a
 * newest-first live list, an existence check, the bare video ids, and removal. Lookups and
 * deletion key on the pair of child profile id and video id, not on the row id.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteVideoDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(fav: FavoriteVideo): Long

    @Query("SELECT * FROM favorite_videos WHERE childProfileId = :childId ORDER BY addedAt DESC")
    fun getFavoritesForChild(childId: Long): Flow<List<FavoriteVideo>>

    @Query("SELECT EXISTS(SELECT 1 FROM favorite_videos WHERE childProfileId = :childId AND videoId = :videoId)")
    suspend fun isFavorite(childId: Long, videoId: String): Boolean

    @Query("SELECT videoId FROM favorite_videos WHERE childProfileId = :childId")
    suspend fun getFavoriteVideoIds(childId: Long): List<String>

    @Query("DELETE FROM favorite_videos WHERE childProfileId = :childId AND videoId = :videoId")
    suspend fun delete(childId: Long, videoId: String)
}
