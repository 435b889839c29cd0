package com.obbetra.hisnkids.audio

/**
 * State of the processed-audio pipeline: IDLE before audio arrives, PREPARING while DTLN primes
 * its output queue, READY once it plays, FAILED when it falls back to silence.
 */
enum class AudioPreparationState { IDLE, PREPARING, READY, FAILED }
