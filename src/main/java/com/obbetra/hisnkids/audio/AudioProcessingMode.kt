package com.obbetra.hisnkids.audio

/**
 * What HisnAudioProcessor does to the PCM it passes on.
 */
enum class AudioProcessingMode {
    /** Unchanged. */
    ORIGINAL,
    /** Every sample halved. */
    TEST_GAIN,
    /** Silence. */
    MUTE,
    /** DTLN speech enhancement, music reduced. */
    REDUCE_MUSIC,
    /** DTLN, voices only. */
    VOICE_ONLY
}
