package com.obbetra.hisnkids.audio

/**
 * Result status of processing a single audio chunk.
 */
sealed class AudioProcessStatus {
    /** Pass-through copied successfully. */
    object Passthrough : AudioProcessStatus()

    /** Chunk processed successfully. */
    object Success : AudioProcessStatus()

    /** Engine failed to initialize or run. */
    data class Error(val throwable: Throwable) : AudioProcessStatus()

    /** Engine is not ready for this mode. */
    data class NotReady(val reason: String) : AudioProcessStatus()

    /** Mode is not supported by the current engine. */
    data class Unsupported(val mode: AudioProcessingMode) : AudioProcessStatus()
}
