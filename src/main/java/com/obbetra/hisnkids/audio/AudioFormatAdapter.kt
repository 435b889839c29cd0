/*
 * Converts interleaved 16-bit little-endian PCM between the source rate and channel layout and a
 * mono float stream at the target rate, in both directions. The input path averages the channels,
 * scales by 1/32768 and linearly interpolates down by downsampleRatio. The output path
 * interpolates up by upsampleRatio, low-passes, applies gain with soft clipping and writes each
 * sample to every source channel. Each direction keeps a fractional phase and the last sample of
 * the previous call, so consecutive buffers join without seams, and reset clears that state
 * between streams.
 */
package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.tanh

class AudioFormatAdapter(
    val sourceSampleRate: Int = 44100,
    val sourceChannelCount: Int = 2,
    val targetSampleRate: Int = 16000,
    val targetChannelCount: Int = 1
) {
    /**
     * Last mono sample of the previous input call; it stands in as the sample before index 0, so
     * one buffer's interpolation continues from the previous one.
     */
    private var lastInputSample = 0f
    /**
     * With the defaults, 44100 / 16000 = 2.75625 source frames per output sample; the upsampling
     * ratio below is its reciprocal, about 0.3628.
     */
    private val downsampleRatio = sourceSampleRate.toDouble() / targetSampleRate.toDouble()
    /**
     * Fractional source position where the next input call resumes, counted from the start of that
     * call's buffer.
     */
    private var downPhase = 0.0

    private var lastProcessedSample = 0f
    private val upsampleRatio = targetSampleRate.toDouble() / sourceSampleRate.toDouble()
    private var upPhase = 0.0

    /**
     * Both filters exist only when the source rate is above the target, so same-rate setups skip
     * filtering; each is built at the source rate.
     */
    private val inputLowPass = if (sourceSampleRate > targetSampleRate) FirLowPass(sourceSampleRate, 7000.0) else null
    private val outputLowPass = if (sourceSampleRate > targetSampleRate) FirLowPass(sourceSampleRate, 7600.0) else null

    /**
     * Multiplied into every output sample inside shape before soft clipping; the input path never
     * uses it.
     */
    var outputGain: Float = 1f

    // Applies gain, then soft-clips anything above the threshold with tanh.
    private fun shape(x: Float): Float {
        var y = x * outputGain
        val threshold = 0.8f
        if (abs(y) <= threshold) return y
        // Worked example: y = 1.0 gives excess 1 and tanh(1) ≈ 0.762, so the result is 0.8 + 0.152
        // ≈ 0.952; larger inputs approach ±1.0 but stay below it.
        val excess = (abs(y) - threshold) / 0.2f
        val shaped = (tanh(excess.toDouble())).toFloat() * 0.2f
        val mapped = threshold + shaped
        return if (y < 0f) -mapped else mapped
    }

    /**
     * Decodes whole frames from inputPcm's current position and writes at most maxOutputSamples
     * floats, returning that count; a trailing partial frame stays unread. Unlike
     * adaptInputAllTo16kMono, it does not run inputLowPass.
     */
    fun adaptInputTo16kMono(inputPcm: ByteBuffer, outputFloats: FloatArray, maxOutputSamples: Int = outputFloats.size): Int {
        val inBytes = inputPcm.remaining()
        val bytesPerFrame = sourceChannelCount * 2
        val inFrames = inBytes / bytesPerFrame
        if (inFrames == 0) return 0

        // This changes the caller's buffer order; the short view inherits it and starts at the
        // current byte position.
        inputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val shortBuf = inputPcm.asShortBuffer()

        val srcMono = FloatArray(inFrames)
        for (i in 0 until inFrames) {
            var acc = 0f
            for (ch in 0 until sourceChannelCount) {
                acc += shortBuf.get() / 32768f
            }
            // Channels are averaged, so a stereo frame of 16384 and -16384 becomes 0.
            srcMono[i] = acc / sourceChannelCount
        }
        // The short view keeps its own position, so the byte buffer has to be advanced over the
        // frames that were read.
        inputPcm.position(inputPcm.position() + inFrames * bytesPerFrame)

        if (sourceSampleRate == targetSampleRate) {
            // Same rate: no resampling and no phase state, and frames beyond maxOutputSamples are
            // dropped.
            val n = min(inFrames, maxOutputSamples)
            srcMono.copyInto(outputFloats, 0, 0, n)
            return n
        }

        var outIdx = 0
        var srcPos = downPhase
        while (outIdx < maxOutputSamples) {
            val i0 = srcPos.toInt()
            val frac = (srcPos - i0).toFloat()

            // Interpolates between samples i0-1 and i0, so the output trails the input by one
            // source sample, with index 0 taking the carried sample.
            val s0 = if (i0 == 0) lastInputSample else if (i0 - 1 < srcMono.size) srcMono[i0 - 1] else srcMono.last()
            val s1 = if (i0 < srcMono.size) srcMono[i0] else s0

            outputFloats[outIdx++] = (s0 * (1f - frac) + s1 * frac).coerceIn(-1f, 1f)

            srcPos += downsampleRatio
            // Example: 441 frames from phase 0 step through k × 2.75625 for k = 0..159, giving 160
            // outputs; the next position, 441.0, wraps to phase 0 for the following call.
            if (srcPos >= inFrames) {
                srcPos -= inFrames
                break
            }
        }

        downPhase = srcPos
        lastInputSample = if (srcMono.isNotEmpty()) srcMono.last() else lastInputSample
        return outIdx
    }

    /**
     * Resamples a whole buffer into a newly allocated array, running inputLowPass first; it shares
     * downPhase and lastInputSample with adaptInputTo16kMono.
     */
    fun adaptInputAllTo16kMono(inputPcm: ByteBuffer): FloatArray {
        val bytesPerFrame = sourceChannelCount * 2
        val inFrames = inputPcm.remaining() / bytesPerFrame
        if (inFrames == 0) return FloatArray(0)

        inputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val shortBuf = inputPcm.asShortBuffer()

        val srcMono = FloatArray(inFrames)
        for (i in 0 until inFrames) {
            var acc = 0f
            for (ch in 0 until sourceChannelCount) {
                acc += shortBuf.get() / 32768f
            }
            srcMono[i] = acc / sourceChannelCount
        }
        inputPcm.position(inputPcm.position() + inFrames * bytesPerFrame)

        if (sourceSampleRate == targetSampleRate) {
            return srcMono
        }

        inputLowPass?.process(srcMono)

        // For 441 frames, 441 / 2.75625 = 160, plus 2 spare slots; the result is trimmed to the
        // count actually written.
        val estimatedOutFrames = (inFrames / downsampleRatio).toInt() + 2
        val out = FloatArray(estimatedOutFrames)
        var outIdx = 0
        var srcPos = downPhase

        // Testing srcPos < inFrames before reading keeps i0 a valid index, so no clamping is
        // needed here.
        while (srcPos < inFrames && outIdx < out.size) {
            val i0 = srcPos.toInt()
            val frac = (srcPos - i0).toFloat()
            val s0 = if (i0 == 0) lastInputSample else srcMono[i0 - 1]
            val s1 = srcMono[i0]
            out[outIdx++] = (s0 * (1f - frac) + s1 * frac).coerceIn(-1f, 1f)
            srcPos += downsampleRatio
        }

        // Only the overshoot past the buffer's end carries over; if the loop stopped because out
        // was full, the negative difference is clamped to 0.
        downPhase = (srcPos - inFrames).coerceAtLeast(0.0)
        lastInputSample = srcMono.last()
        return if (outIdx == out.size) out else out.copyOf(outIdx)
    }

    /**
     * Writes from outputPcm's position and returns the number of bytes written, copying each mono
     * sample into every source channel.
     */
    fun adaptOutputFrom16kMono(processedFloats: FloatArray, processedCount: Int, outputPcm: ByteBuffer): Int {
        if (processedCount == 0) return 0

        outputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val shortOut = outputPcm.asShortBuffer()
        val initialShortPos = shortOut.position()

        if (sourceSampleRate == targetSampleRate) {
            for (i in 0 until processedCount) {
                val f = shape(processedFloats[i]).coerceIn(-1f, 1f)
                val s = (f * 32767f).toInt().toShort()
                for (ch in 0 until sourceChannelCount) {
                    shortOut.put(s)
                }
            }
        } else {
            // Free space in outputPcm, not processedCount, sets the frame limit; resampling stops
            // at whichever limit is reached first.
            val outFrames = shortOut.remaining() / sourceChannelCount
            val tempFloats = FloatArray(outFrames)
            var outIdx = 0
            var srcPos = upPhase

            while (outIdx < outFrames) {
                val i0 = srcPos.toInt()
                val frac = (srcPos - i0).toFloat()

                val s0 = if (i0 == 0) lastProcessedSample else if (i0 - 1 < processedCount) processedFloats[i0 - 1] else processedFloats[processedCount - 1]
                val s1 = if (i0 < processedCount) processedFloats[i0] else s0

                tempFloats[outIdx++] = (s0 * (1f - frac) + s1 * frac)

                // Example: 160 processed samples at a step of about 0.3628 produce roughly 441
                // frames when there is room.
                srcPos += upsampleRatio
                if (srcPos >= processedCount) {
                    srcPos -= processedCount
                    break
                }
            }

            upPhase = srcPos
            // Stored before filtering, so the next call interpolates from the unfiltered last
            // sample.
            lastProcessedSample = processedFloats[processedCount - 1]

            outputLowPass?.process(tempFloats, outIdx)

            for (j in 0 until outIdx) {
                val f = shape(tempFloats[j]).coerceIn(-1f, 1f)
                val s = (f * 32767f).toInt().toShort()
                for (ch in 0 until sourceChannelCount) {
                    shortOut.put(s)
                }
            }
        }

        val newShortPos = shortOut.position()
        val shortsWritten = newShortPos - initialShortPos
        val bytesWritten = shortsWritten * 2
        // The byte count comes from the short view's position change and is then applied to the
        // byte buffer, which the view does not move.
        outputPcm.position(outputPcm.position() + bytesWritten)
        return bytesWritten
    }

    /**
     * Clears the phases, carried samples and filter state so the next buffers start as a new
     * stream; outputGain is kept.
     */
    fun reset() {
        downPhase = 0.0
        upPhase = 0.0
        lastInputSample = 0f
        lastProcessedSample = 0f
        inputLowPass?.reset()
        outputLowPass?.reset()
    }
}
