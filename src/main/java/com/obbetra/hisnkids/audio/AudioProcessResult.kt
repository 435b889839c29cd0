package com.obbetra.hisnkids.audio

/**
 * Pairs a processing status with the number of input bytes processed.
 */
data class AudioProcessResult(
    val status: AudioProcessStatus,
    val bytesProcessed: Int
)
