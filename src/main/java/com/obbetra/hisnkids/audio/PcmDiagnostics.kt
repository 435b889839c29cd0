/*
 * Holds an immutable snapshot of the pipeline's format, counters and timings, and derives duration
 * and frame size from them.
 */
package com.obbetra.hisnkids.audio

import android.media.AudioFormat

/**
 * Snapshot of PCM processing statistics of the audio pipeline.
 */
data class PcmDiagnostics(
    val sampleRateHz: Int = 0,
    val channelCount: Int = 0,
    val encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
    val encodingName: String = "PCM_16BIT",
    val lastInputBufferSize: Int = 0,
    val totalFramesProcessed: Long = 0L,
    val totalBytesProcessed: Long = 0L,
    val avgExecutionTimeUs: Double = 0.0,
    val maxExecutionTimeUs: Long = 0L,
    val lastExecutionTimeUs: Long = 0L,
    val currentMode: AudioProcessingMode = AudioProcessingMode.ORIGINAL,
    val simulatedDelayMs: Long = 0L,
    val underrunCount: Int = 0,
) {
    /**
     * Frames divided by rate, e.g. 96000 frames at 48000 Hz gives 2.0 s; a zero rate gives 0.0.
     */
    val durationProcessedSeconds: Double
        get() = if (sampleRateHz > 0) totalFramesProcessed.toDouble() / sampleRateHz else 0.0

    /**
     * Only float counts as 4 bytes and any other encoding as 2, so stereo 16-bit gives 4.
     */
    val bytesPerFrame: Int
        get() = channelCount * when (encoding) {
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
}
