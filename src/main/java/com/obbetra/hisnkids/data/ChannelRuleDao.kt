package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.ChannelRule
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelRuleDao {
    /**
     * channelId is the key, so a second rule for a channel replaces the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(rule: ChannelRule)

    @Query("SELECT * FROM channel_rules ORDER BY updatedAt DESC")
    fun getAllRules(): Flow<List<ChannelRule>>
}
