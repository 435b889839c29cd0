package com.obbetra.hisnkids.playback

/**
 * Quality choice of the player: AUTO follows the bandwidth estimate, the others cap the height.
 */
enum class PlaybackQuality(val maxHeight: Int, val titleAr: String) {
    AUTO(0, "تلقائي"),
    P360(360, "360p"),
    P480(480, "480p"),
    P720(720, "720p"),
    P1080(1080, "1080p")
}
