package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * One favourite video of one child, stored in favorite_videos.
 */
@Serializable
data class FavoriteVideo(
    val id: Long = 0,
    val childProfileId: Long,
    val videoId: String,
    val videoTitle: String,
    val channelName: String = "",
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val durationSeconds: Long = 0,
    val addedAt: Long = System.currentTimeMillis()
)
