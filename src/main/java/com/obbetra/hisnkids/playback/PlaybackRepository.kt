package com.obbetra.hisnkids.playback

import kotlinx.coroutines.flow.StateFlow

/**
 * Read side of playback.
 */
interface PlaybackRepository {
    val playbackState: StateFlow<PlaybackState>
}
