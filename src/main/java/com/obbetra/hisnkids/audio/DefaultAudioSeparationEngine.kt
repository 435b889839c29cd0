/*
 * Applies a per-mode transform to 16-bit PCM, reading from one ByteBuffer and writing to another.
 * It reports a status and the number of input bytes consumed in an AudioProcessResult. The handled
 * modes advance the input position to its limit and write the same number of bytes to the output.
 * REDUCE_MUSIC and VOICE_ONLY leave both buffers untouched and report NotReady with 0 bytes.
 * Nothing is kept between calls, so reset has no work to do.
 */
package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Default implementation of the audio processing pipeline.
 * Actively supports:
 * - ORIGINAL: Direct Pass-through PCM copy.
 * - TEST_GAIN: Writes the input samples scaled by 0.5f to the output.
 * - MUTE: Zeros out output PCM digitally.
 * - REDUCE_MUSIC & VOICE_ONLY: Report NotReady without consuming input.
 */
class DefaultAudioSeparationEngine : AudioSeparationEngine {

    /**
     * REDUCE_MUSIC and VOICE_ONLY are left out, so canProcess returns false for them, which
     * matches their NotReady branches in process.
     */
    override val supportedModes: Set<AudioProcessingMode> = setOf(
        AudioProcessingMode.ORIGINAL,
        AudioProcessingMode.TEST_GAIN,
        AudioProcessingMode.MUTE
    )

    override fun canProcess(mode: AudioProcessingMode): Boolean {
        return supportedModes.contains(mode)
    }

    override fun process(
        mode: AudioProcessingMode,
        inputPcm: ByteBuffer,
        outputPcm: ByteBuffer
    ): AudioProcessResult {
        return when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                // The byte count is taken before put, because put moves the input position to its
                // limit. The output needs at least this much space, otherwise put throws
                // BufferOverflowException.
                val syncBytes = inputPcm.remaining()
                outputPcm.put(inputPcm)
                AudioProcessResult(AudioProcessStatus.Passthrough, syncBytes)
            }
            AudioProcessingMode.TEST_GAIN -> {
                val syncBytes = inputPcm.remaining()
                // 16-bit little-endian signed samples scaled by half
                inputPcm.order(ByteOrder.LITTLE_ENDIAN)
                outputPcm.order(ByteOrder.LITTLE_ENDIAN)
                // The short view starts at the input's current position but keeps its own
                // position, so reading from it does not advance inputPcm. Its count is the
                // remaining bytes divided by 2, and an odd trailing byte is not read.
                val shortIn = inputPcm.asShortBuffer()
                val count = shortIn.remaining()
                for (i in 0 until count) {
                    val s = shortIn.get()
                    // Halving always stays within range, and toInt truncates toward zero. For
                    // example, 1001 becomes 500.5, which truncates to 500, and -32768 becomes
                    // -16384.
                    val scaled = (s * 0.5f).toInt().coerceIn(-32768, 32767).toShort()
                    outputPcm.putShort(scaled)
                }
                // The input is marked as fully consumed here, because the view reads did not move
                // its position.
                inputPcm.position(inputPcm.limit())
                AudioProcessResult(AudioProcessStatus.Success, syncBytes)
            }
            AudioProcessingMode.MUTE -> {
                val syncBytes = inputPcm.remaining()
                // The zero array matches the input length. The input is skipped without being
                // read.
                val zeroes = ByteArray(syncBytes)
                inputPcm.position(inputPcm.limit())
                outputPcm.put(zeroes)
                AudioProcessResult(AudioProcessStatus.Success, syncBytes)
            }
            // Neither buffer's position changes, so the caller can still use the same input.
            AudioProcessingMode.REDUCE_MUSIC -> {
                AudioProcessResult(
                    AudioProcessStatus.NotReady("Local music reduction engine awaiting model integration"),
                    0
                )
            }
            AudioProcessingMode.VOICE_ONLY -> {
                AudioProcessResult(
                    AudioProcessStatus.NotReady("Local vocal isolation engine awaiting model integration"),
                    0
                )
            }
        }
    }

    override fun reset() {
        // No internal state to reset
    }
}
