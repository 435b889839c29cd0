package com.obbetra.hisnkids.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.VideoDecision
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

/**
 * The app's one Room database; KidsDatabase_Impl holds the schema.
 */
@Database(
    entities = [
        ChildProfile::class, ParentSettings::class, VideoDecision::class, WatchHistoryEntry::class,
        FavoriteVideo::class, ChildReviewRequest::class, ChannelRule::class, OfflineVideo::class
    ],
    version = 6
)
@TypeConverters(KidsConverters::class)
abstract class KidsDatabase : RoomDatabase() {
    abstract fun childProfileDao(): ChildProfileDao
    abstract fun parentSettingsDao(): ParentSettingsDao
    abstract fun videoDecisionDao(): VideoDecisionDao
    abstract fun watchHistoryDao(): WatchHistoryDao
    abstract fun favoriteVideoDao(): FavoriteVideoDao
    abstract fun childReviewRequestDao(): ChildReviewRequestDao
    abstract fun channelRuleDao(): ChannelRuleDao
    abstract fun offlineVideoDao(): OfflineVideoDao

    companion object {
        @Volatile
        private var INSTANCE: KidsDatabase? = null

        fun getInstance(context: Context): KidsDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, KidsDatabase::class.java, "hisn_kids.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
