package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.obbetra.hisnkids.kids.model.ChildProfile
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: ChildProfile): Long

    @Update
    suspend fun update(profile: ChildProfile)

    @Query("DELETE FROM child_profiles WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM child_profiles WHERE id = :id")
    suspend fun getById(id: Long): ChildProfile?

    /**
     * The oldest profile, or null when none is stored.
     */
    @Query("SELECT * FROM child_profiles ORDER BY id ASC LIMIT 1")
    suspend fun getFirst(): ChildProfile?

    @Query("SELECT * FROM child_profiles ORDER BY id ASC")
    fun getAllFlow(): Flow<List<ChildProfile>>

    @Query("SELECT COUNT(*) FROM child_profiles")
    suspend fun count(): Long
}
