package com.obbetra.hisnkids.extractor.model

/**
 * One video stream of a video. A progressive stream (isVideoOnly false) carries its own audio.
 */
data class VideoStreamRef(
    val url: String,
    val quality: String,
    val format: String,
    val isVideoOnly: Boolean,
    val height: Int,
    val width: Int
)
