package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * One watched video of one child, stored in watch_history.
 */
@Serializable
data class WatchHistoryEntry(
    val id: Long = 0,
    val childProfileId: Long,
    val videoId: String,
    val videoTitle: String,
    val channelName: String = "",
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val watchedDurationSeconds: Long = 0,
    val totalDurationSeconds: Long = 0,
    val completed: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
