package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer

/**
 * Processes 16-bit PCM chunks in one of the [AudioProcessingMode]s.
 */
interface AudioSeparationEngine {
    val supportedModes: Set<AudioProcessingMode>

    fun canProcess(mode: AudioProcessingMode): Boolean

    /** Reads from [inputPcm] and writes the processed bytes to [outputPcm]. */
    fun process(mode: AudioProcessingMode, inputPcm: ByteBuffer, outputPcm: ByteBuffer): AudioProcessResult

    fun reset()
}
