/*
 * Lightweight video record; when no url is passed, one is built from id as a YouTube watch link.
 */
package com.obbetra.hisnkids.extractor.model

data class VideoSummary(
    val id: String,
    val title: String,
    val channelId: String? = null,
    val channelName: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long = 0L,
    val url: String = "https://www.youtube.com/watch?v=$id"
)
