/*
 * Holds one snapshot of playback status, audio mode, simulated delay, diagnostics and error text;
 * the defaults describe an idle player with no stream.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.PcmDiagnostics

data class PlaybackState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0,
    val durationMs: Long = 0,
    val videoTitle: String? = null,
    val channelTitle: String? = null,
    val audioMode: AudioProcessingMode = AudioProcessingMode.ORIGINAL,
    val simulatedDelayMs: Long = 0,
    val pcmDiagnostics: PcmDiagnostics = PcmDiagnostics(),
    val error: String? = null,
) {
    /**
     * Position over duration, clamped to 0..1: 30000 of 120000 ms gives 0.25, and a zero or
     * negative duration gives 0 instead of dividing.
     */
    val progress: Float
        get() = if (durationMs > 0) (currentPositionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
}
