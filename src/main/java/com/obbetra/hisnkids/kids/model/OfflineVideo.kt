package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * A downloaded video, shared by every profile and stored in offline_videos.
 */
@Serializable
data class OfflineVideo(
    val videoId: String,
    val title: String,
    val channelName: String = "",
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val durationSeconds: Long = 0,
    val localFilePath: String,
    val fileSizeBytes: Long = 0,
    val downloadedAt: Long = System.currentTimeMillis()
) {
    val id: String
        get() = videoId
}
