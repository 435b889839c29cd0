package com.obbetra.hisnkids.audio

/**
 * A pure Kotlin radix-2 Cooley-Tukey FFT implementation with real-input helpers.
 * Defaults to size 512 (256 + 1 = 257 frequency bins).
 */
class FastFourierTransform(val n: Int = 512) {
    /**
     * bitRev and the butterflies assume a power of two, so values such as 0 or 6 are rejected.
     */
    init {
        require(n > 0 && (n and (n - 1)) == 0) { "FFT size n must be a power of 2, got $n" }
    }

    /**
     * log2(n): for 512, numberOfLeadingZeros is 22, giving 9 bits.
     */
    private val bits = 31 - Integer.numberOfLeadingZeros(n)
    /**
     * Reverses the low `bits` bits of each index: with n = 8, 1 (001) maps to 4 (100).
     */
    private val bitRev = IntArray(n) { i ->
        var x = i
        var y = 0
        for (j in 0 until bits) {
            y = (y shl 1) or (x and 1)
            x = x shr 1
        }
        y
    }

    // Precomputed Cosine Table
    private val cosTable = FloatArray(n / 2) { i ->
        Math.cos(2.0 * Math.PI * i / n).toFloat()
    }

    // Precomputed Sine Table
    private val sinTable = FloatArray(n / 2) { i ->
        Math.sin(2.0 * Math.PI * i / n).toFloat()
    }

    /**
     * Computes forward RFFT.
     * Takes real time-domain input of size `n` and calculates the non-redundant frequency bins.
     *
     * @param timeInput Real input signal of size `n`.
     * @param outReal Real part of frequency domain output of size `n / 2 + 1`.
     * @param outImag Imaginary part of frequency domain output of size `n / 2 + 1`.
     * @param outMag Magnitude output of size `n / 2 + 1`.
     */
    fun rfft(timeInput: FloatArray, outReal: FloatArray, outImag: FloatArray, outMag: FloatArray) {
        require(timeInput.size == n) { "timeInput must be size $n" }
        require(outReal.size >= n / 2 + 1)
        require(outImag.size >= n / 2 + 1)
        require(outMag.size >= n / 2 + 1)

        // Compute full FFT using standard complex arrays internally
        val fullReal = FloatArray(n) { timeInput[it] }
        val fullImag = FloatArray(n) { 0f }

        fft(fullReal, fullImag)

        // Copy only the first n / 2 + 1 components
        for (i in 0..n / 2) {
            val r = fullReal[i]
            val im = fullImag[i]
            outReal[i] = r
            outImag[i] = im
            outMag[i] = Math.sqrt((r * r + im * im).toDouble()).toFloat()
        }
    }

    /**
     * Computes inverse RFFT.
     * Takes complex frequency domain inputs of size `n / 2 + 1` and calculates real time-domain output of size `n`.
     *
     * @param inReal Real part of frequency domain of size `n / 2 + 1`.
     * @param inImag Imaginary part of frequency domain of size `n / 2 + 1`.
     * @param outTime Real output of size `n`.
     */
    fun irfft(inReal: FloatArray, inImag: FloatArray, outTime: FloatArray) {
        require(inReal.size >= n / 2 + 1)
        require(inImag.size >= n / 2 + 1)
        require(outTime.size >= n)

        val fullReal = FloatArray(n)
        val fullImag = FloatArray(n)

        // Copy bins 0..n/2
        for (i in 0..n / 2) {
            fullReal[i] = inReal[i]
            fullImag[i] = inImag[i]
        }

        // Reconstruct conjugate symmetric bins n/2+1..n-1
        for (i in 1 until n / 2) {
            fullReal[n - i] = inReal[i]
            fullImag[n - i] = -inImag[i] // Conjugate
        }

        // Compute IFFT (scaled by 1/n inside ifft)
        ifft(fullReal, fullImag)

        // Keep the real part
        for (i in 0 until n) {
            outTime[i] = fullReal[i] // Discard imaginary part which should be ~0
        }
    }

    /**
     * Core FFT (Forward Transform), in place.
     */
    fun fft(real: FloatArray, imag: FloatArray) {
        // Bit-reverse permutation
        for (i in 0 until n) {
            // real and imag must hold at least n values. Swapping only when i < j exchanges each
            // pair once.
            val j = bitRev[i]
            if (i < j) {
                var temp = real[i]
                real[i] = real[j]
                real[j] = temp

                temp = imag[i]
                imag[i] = imag[j]
                imag[j] = temp
            }
        }

        // Cooley-Tukey Butterflies
        var len = 2
        while (len <= n) {
            val hLen = len / 2
            val step = n / len
            for (i in 0 until n step len) {
                for (j in 0 until hLen) {
                    val k = j * step
                    val c = cosTable[k]
                    val s = sinTable[k]

                    val vReal = real[i + j + hLen]
                    val vImag = imag[i + j + hLen]

                    // Multiplies v by cos - i·sin, the twiddle e^(-2πik/n) of the forward
                    // transform.
                    val tReal = vReal * c + vImag * s
                    val tImag = vImag * c - vReal * s

                    val uReal = real[i + j]
                    val uImag = imag[i + j]

                    real[i + j] = uReal + tReal
                    imag[i + j] = uImag + tImag
                    real[i + j + hLen] = uReal - tReal
                    imag[i + j + hLen] = uImag - tImag
                }
            }
            len = len shl 1
        }
    }

    /**
     * Core IFFT, in place.
     * Conjugate, compute FFT, conjugate again, divide by N.
     */
    fun ifft(real: FloatArray, imag: FloatArray) {
        // Conjugate
        for (i in 0 until n) {
            imag[i] = -imag[i]
        }

        // Compute standard FFT
        fft(real, imag)

        // Conjugate again and scale
        val invN = 1f / n
        for (i in 0 until n) {
            real[i] *= invN
            imag[i] = -imag[i] * invN
        }
    }
}
