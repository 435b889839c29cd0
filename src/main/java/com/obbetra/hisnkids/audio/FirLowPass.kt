/*
 * Low-pass filters a stream in chunks: init builds windowed-sinc coefficients once, and process
 * convolves each chunk with the previous call's last taps-1 inputs, so chunks join without a seam;
 * reset clears that carry.
 */
package com.obbetra.hisnkids.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simple streaming FIR low-pass filter (windowed-sinc).
 *
 * Stateful so chunked processing is seamless across calls.
 */
class FirLowPass(
    sampleRate: Int,
    cutoffHz: Double,
    private val taps: Int = 63,
) {
    private val coeffs = FloatArray(taps)
    private val history = FloatArray(taps - 1)

    init {
        // Cutoff as a fraction of the sample rate, e.g. 4000/16000 = 0.25.
        val fc = cutoffHz / sampleRate
        val mid = (taps - 1) / 2.0
        var sum = 0.0
        val raw = DoubleArray(taps)
        for (i in 0 until taps) {
            val x = i - mid
            // The centre tap takes the limit 2·fc instead of computing 0/0.
            val sinc = if (x == 0.0) 2.0 * fc else sin(2.0 * PI * fc * x) / (PI * x)
            val window = 0.54 - 0.46 * cos(2.0 * PI * i / (taps - 1)) // Hamming
            raw[i] = sinc * window
            sum += raw[i]
        }
        // Dividing by the sum makes the taps add to 1.
        for (i in 0 until taps) coeffs[i] = (raw[i] / sum).toFloat() // unity DC gain
    }

    fun reset() { history.fill(0f) }

    /** Filters [data] in place up to [count] samples. */
    fun process(data: FloatArray, count: Int = data.size) {
        if (count <= 0) return
        val buf = FloatArray(taps + count - 1)
        System.arraycopy(history, 0, buf, 0, taps - 1)
        System.arraycopy(data, 0, buf, taps - 1, count)
        for (i in 0 until count) {
            var acc = 0f
            for (k in 0 until taps) acc += coeffs[k] * buf[taps + i - 1 - k]
            data[i] = acc
        }
        // buf still holds the unfiltered inputs, so history keeps the last taps-1 raw samples.
        System.arraycopy(buf, count, history, 0, taps - 1)
    }
}
