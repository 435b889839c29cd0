/*
 * Room DAO for single-row parent settings: reads and observation default to the fixed singleton
 * id, and insert replaces any row with that id.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.obbetra.hisnkids.kids.model.ParentSettings

import kotlinx.coroutines.flow.Flow

@Dao
interface ParentSettingsDao {
    @Query("SELECT * FROM parent_settings WHERE id = :id")
    suspend fun getSettings(id: Long = ParentSettings.SINGLETON_ID): ParentSettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(settings: ParentSettings)

    /**
     * Update only changes a row matched by primary key and does nothing before one exists, so
     * insert must create it first.
     */
    @Update
    suspend fun update(settings: ParentSettings)

    @Query("SELECT * FROM parent_settings WHERE id = :id")
    fun getSettingsFlow(id: Long = ParentSettings.SINGLETON_ID): Flow<ParentSettings?>
}
