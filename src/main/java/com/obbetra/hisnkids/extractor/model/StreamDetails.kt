/*
 * Gathers one video's metadata and its stream lists, and picks playback streams from those lists;
 * each picker returns null only when its list is empty.
 */
package com.obbetra.hisnkids.extractor.model

data class StreamDetails(
    val videoId: String,
    val url: String,
    val title: String,
    val channelId: String? = null,
    val channelName: String? = null,
    val channelAvatarUrl: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long = 0,
    val description: String? = null,
    val videoStreams: List<VideoStreamRef> = emptyList(),
    val audioStreams: List<AudioStreamRef> = emptyList(),
    val isLive: Boolean = false,
    val isShort: Boolean = false,
    val tags: List<String> = emptyList(),
    val category: String? = null,
    val ageLimit: Int = 0,
    val availableAtMs: Long = 0
) {
    // Prefers the tallest progressive stream within the target height, then the smallest progressive
    // stream, then the same two choices over all video streams.
    fun findBestProgressiveVideoStream(targetMaxHeight: Int = 1080): VideoStreamRef? {
        // Progressive here means any stream whose isVideoOnly flag is false.
        val progressiveStreams = videoStreams.filter { !it.isVideoOnly }
        // Example: progressive heights 360, 720 and 1440 with target 1080 give 720, while only
        // 1440 and 2160 give 1440.
        return progressiveStreams.filter { it.height <= targetMaxHeight }.maxByOrNull { it.height }
            ?: progressiveStreams.minByOrNull { it.height }
            ?: videoStreams.filter { it.height <= targetMaxHeight }.maxByOrNull { it.height }
            ?: videoStreams.minByOrNull { it.height }
    }

    fun findBestAudioStream(): AudioStreamRef? {
        // Ranks by bitrate, not averageBitrate; on ties the first stream in list order wins.
        return audioStreams.maxByOrNull { it.bitrate }
    }
}
