/*
 * Stages interleaved 16-bit PCM for overlapping windowed processing and rebuilds a continuous
 * stream by overlap-add. pushInput fills an input ring, and extractInferenceWindow copies the
 * oldest windowSizeFrames frames as Hann-weighted floats but consumes only hopSizeFrames, so
 * consecutive windows overlap. Processed windows come back in order through submitProcessedWindow,
 * which weights them again and accumulates them alongside a running sum of squared weights.
 * pullOutput divides by that sum, converts to 16-bit and clears the slots it read. Each public
 * function is @Synchronized, so calls from different threads do not interleave.
 */
package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos

class AudioInferenceBuffer(
    val sampleRate: Int = 44100,
    val channelCount: Int = 2,
    val windowSizeFrames: Int = 4096,
    val hopSizeFrames: Int = 2048
) {
    init {
        // The defaults give 4096-frame windows advancing by 2048, a 50% overlap, and a latency of
        // 2048 / 44100 s ≈ 46.4 ms.
        require(hopSizeFrames in 1..windowSizeFrames) { "hopSizeFrames must be in 1..windowSizeFrames" }
        require(channelCount in 1..2) { "channelCount must be 1 or 2" }
    }

    private val bytesPerFrame = channelCount * 2

    // Hann window used for both analysis and overlap-add synthesis.
    private val windowCoefficients = FloatArray(windowSizeFrames) { i ->
        (0.5 * (1.0 - cos(2.0 * PI * i / (windowSizeFrames - 1)))).toFloat()
    }

    /**
     * Holds eight windows of interleaved samples, 32768 frames by default; pushes beyond that
     * replace the oldest unread frames.
     */
    private val inputRingCapacityFrames = windowSizeFrames * 8
    private val inputRingBuffer = ShortArray(inputRingCapacityFrames * channelCount)
    private var inputWritePos = 0
    /**
     * Number of unread frames ending just before inputWritePos; the read start is derived from it
     * rather than stored.
     */
    private var inputFramesAvailable = 0

    private val outputRingCapacityFrames = windowSizeFrames * 8
    private val outputRingAccumulator = FloatArray(outputRingCapacityFrames * channelCount)
    /**
     * Per-frame sum of squared window values from every window added there; it is the divisor that
     * undoes the double weighting.
     */
    private val outputWindowSum = FloatArray(outputRingCapacityFrames)
    private var outputReadPos = 0
    /**
     * outputReadPos + outputFramesAvailable marks where the next submitted window starts. Pulls
     * move both terms equally, so only submits shift it, by one hop each.
     */
    private var outputFramesAvailable = 0

    var underrunCount: Int = 0
        private set
    var totalChunksInferred: Long = 0
        private set
    var totalFramesIngested: Long = 0
        private set
    var totalFramesProduced: Long = 0
        private set

    val algorithmicLatencyMs: Float
        get() = ((windowSizeFrames - hopSizeFrames).toFloat() / sampleRate) * 1000f

    @Synchronized
    fun pushInput(input: ByteBuffer): Int {
        val inRemainingBytes = input.remaining()
        val framesToRead = inRemainingBytes / bytesPerFrame
        if (framesToRead == 0) return 0

        input.order(ByteOrder.LITTLE_ENDIAN)
        val shortIn = input.asShortBuffer()

        for (f in 0 until framesToRead) {
            val ringBase = inputWritePos * channelCount
            for (ch in 0 until channelCount) {
                inputRingBuffer[ringBase + ch] = shortIn.get()
            }
            inputWritePos = (inputWritePos + 1) % inputRingCapacityFrames
        }

        // Frames past the ring's capacity overwrote the oldest unread ones.
        inputFramesAvailable = (inputFramesAvailable + framesToRead).coerceAtMost(inputRingCapacityFrames)
        totalFramesIngested += framesToRead

        // The short view's reads do not move input, so its position is advanced over the whole
        // frames consumed, leaving a trailing partial frame.
        input.position(input.position() + framesToRead * bytesPerFrame)
        return framesToRead
    }

    @Synchronized
    fun hasPendingInferenceChunk(): Boolean = inputFramesAvailable >= windowSizeFrames

    @Synchronized
    fun extractInferenceWindow(destination: FloatArray): Boolean {
        // Both checks return false without consuming anything.
        if (destination.size < windowSizeFrames * channelCount) return false
        if (inputFramesAvailable < windowSizeFrames) return false

        // Example: write position 100 with 4096 frames available in a 32768-frame ring starts
        // reading at (100 − 4096 + 32768) % 32768 = 28772.
        var readPos = (inputWritePos - inputFramesAvailable + inputRingCapacityFrames) % inputRingCapacityFrames
        var dstIdx = 0

        for (f in 0 until windowSizeFrames) {
            val ringBase = readPos * channelCount
            val winCoef = windowCoefficients[f]
            for (ch in 0 until channelCount) {
                val sampleS16 = inputRingBuffer[ringBase + ch].toFloat() / 32768f
                destination[dstIdx++] = sampleS16 * winCoef
            }
            readPos = (readPos + 1) % inputRingCapacityFrames
        }

        // Only one hop is consumed, and the remaining window − hop frames open the next window;
        // with the defaults, 2048 more pushed frames are needed before the next extraction.
        inputFramesAvailable -= hopSizeFrames
        totalChunksInferred++
        return true
    }

    /**
     * Each call adds one window on top of the overlapping tail of the previous one, so windows
     * must arrive in extraction order.
     */
    @Synchronized
    fun submitProcessedWindow(processedSamples: FloatArray) {
        require(processedSamples.size >= windowSizeFrames * channelCount) {
            "processedSamples size must be at least windowSizeFrames * channelCount"
        }

        var writePos = (outputReadPos + outputFramesAvailable) % outputRingCapacityFrames
        var srcIdx = 0

        for (f in 0 until windowSizeFrames) {
            val currentPos = (writePos + f) % outputRingCapacityFrames
            val ringBase = currentPos * channelCount
            val winCoef = windowCoefficients[f]

            for (ch in 0 until channelCount) {
                outputRingAccumulator[ringBase + ch] += processedSamples[srcIdx++] * winCoef
            }
            outputWindowSum[currentPos] += winCoef * winCoef
        }

        // Only the first hop of the new window becomes readable; its later frames wait for the
        // next window to overlap them.
        outputFramesAvailable += hopSizeFrames
    }

    @Synchronized
    fun pullOutput(destination: ByteBuffer, maxBytes: Int): Int {
        val outFramesRequested = maxBytes / bytesPerFrame
        // At most one hop is returned per call, even when more is ready.
        val framesAvailableToRead = outputFramesAvailable.coerceAtMost(hopSizeFrames)

        if (framesAvailableToRead == 0) {
            // An empty read counts as an underrun and writes nothing.
            underrunCount++
            return 0
        }

        val toRead = outFramesRequested.coerceAtMost(framesAvailableToRead)
        // Shorts are put relative to destination's position, which advances by the returned byte
        // count.
        destination.order(ByteOrder.LITTLE_ENDIAN)

        for (f in 0 until toRead) {
            val ringBase = outputReadPos * channelCount
            // Where the summed weight is near zero, such as the first frame of the first window
            // where Hann is 0, the sample is divided by 1 instead.
            val winSum = if (outputWindowSum[outputReadPos] > 1e-4f) outputWindowSum[outputReadPos] else 1f

            for (ch in 0 until channelCount) {
                val normalizedFloat = outputRingAccumulator[ringBase + ch] / winSum
                // Values beyond ±1.0 saturate at the 16-bit limits instead of wrapping around.
                val clampedShort = (normalizedFloat * 32767f).toInt().coerceIn(-32768, 32767).toShort()
                destination.putShort(clampedShort)
                // Read slots are zeroed so a later window that wraps around the ring adds onto
                // silence.
                outputRingAccumulator[ringBase + ch] = 0f
            }

            outputWindowSum[outputReadPos] = 0f
            outputReadPos = (outputReadPos + 1) % outputRingCapacityFrames
        }

        outputFramesAvailable -= toRead
        totalFramesProduced += toRead

        return toRead * bytesPerFrame
    }

    /**
     * Clears both rings and their positions; underrunCount and the running totals are kept.
     */
    @Synchronized
    fun flush() {
        inputWritePos = 0
        inputFramesAvailable = 0
        inputRingBuffer.fill(0)

        outputReadPos = 0
        outputFramesAvailable = 0
        outputRingAccumulator.fill(0f)
        outputWindowSum.fill(0f)
    }
}
