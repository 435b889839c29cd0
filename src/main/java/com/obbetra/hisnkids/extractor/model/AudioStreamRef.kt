/*
 * Describes one audio stream; averageBitrate falls back to bitrate unless given.
 */
package com.obbetra.hisnkids.extractor.model

data class AudioStreamRef(
    val url: String,
    val bitrate: Int,
    val format: String,
    val averageBitrate: Int = bitrate
)
