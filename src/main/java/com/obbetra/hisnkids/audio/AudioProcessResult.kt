package com.obbetra.hisnkids.audio

/**
 * Pairs a processing status with the number of output bytes written.
 */
data class AudioProcessResult(
    val status: AudioProcessStatus,
    val bytesWritten: Int
)
