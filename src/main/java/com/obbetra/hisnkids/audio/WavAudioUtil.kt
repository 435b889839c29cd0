package com.obbetra.hisnkids.audio

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavAudioUtil {
    /**
     * Parse little-endian 16-bit PCM bytes and resample to a 16000Hz mono float array.
     */
    fun resampleTo16kMono(pcmBytes: ByteArray, srcSampleRate: Int, srcChannels: Int): FloatArray {
        // An odd trailing byte is dropped by asShortBuffer, and samples that don't fill a whole
        // frame are ignored.
        val shortBuf = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        
        // Convert to mono float array based on source channels
        val numFrames = shortBuf.remaining() / srcChannels
        val monoOriginal = FloatArray(numFrames)
        for (f in 0 until numFrames) {
            var sum = 0f
            for (ch in 0 until srcChannels) {
                // Dividing by 32768 maps -32768..32767 onto -1.0 up to just under 1.0.
                val sample = shortBuf.get().toFloat() / 32768.0f
                sum += sample
            }
            monoOriginal[f] = sum / srcChannels
        }
        
        // Linear interpolation resample to 16000 Hz
        val targetSampleRate = 16000
        if (srcSampleRate == targetSampleRate) {
            // At the target rate the downmixed data is returned without interpolation.
            return monoOriginal
        }

        val ratio = srcSampleRate.toDouble() / targetSampleRate.toDouble()
        // For example, 44100 frames at 44100 Hz give a ratio of 2.75625 and 16000 output samples.
        val targetSamplesCount = (numFrames / ratio).toInt()
        val resampled = FloatArray(targetSamplesCount)
        for (i in 0 until targetSamplesCount) {
            val targetSamplePos = i * ratio
            val idx = targetSamplePos.toInt()
            val frac = (targetSamplePos - idx).toFloat()
            val s0 = monoOriginal[idx.coerceIn(0, numFrames - 1)]
            // The last output may need the frame past the end; clamping repeats the final frame.
            val s1 = monoOriginal[(idx + 1).coerceIn(0, numFrames - 1)]
            resampled[i] = ((1.0f - frac) * s0 + frac * s1).coerceIn(-1.0f, 1.0f)
        }
        return resampled
    }

    /**
     * Creates a WAV file with standard RIFF header from resampled audio array.
     */
    @Throws(IOException::class)
    fun writeWavFile(file: File, samples: FloatArray, sampleRate: Int = 16000, channels: Int = 1) {
        val bitDepth = 16
        val byteRate = sampleRate * channels * (bitDepth / 8)
        // samples holds every channel's values interleaved, so each one is a 16-bit value.
        val dataSize = samples.size * (bitDepth / 8)
        // The RIFF size excludes the 8-byte RIFF id and size field: the 44-byte header minus 8
        // gives 36.
        val chunkSize = 36 + dataSize

        file.parentFile?.mkdirs()
        FileOutputStream(file).use { fos ->
            val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            
            // RIFF header
            buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
            buffer.putInt(chunkSize)
            buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
            
            // fmt sub-chunk
            buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
            buffer.putInt(16) // Subchunk1Size for PCM
            buffer.putShort(1.toShort()) // AudioFormat (1 = PCM)
            buffer.putShort(channels.toShort())
            buffer.putInt(sampleRate)
            buffer.putInt(byteRate)
            buffer.putShort((channels * (bitDepth / 8)).toShort()) // BlockAlign
            buffer.putShort(bitDepth.toShort())
            
            // data sub-chunk
            buffer.put("data".toByteArray(Charsets.US_ASCII))
            buffer.putInt(dataSize)
            
            fos.write(buffer.array())
            
            // Write PCM shorts
            val pcmBuffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in samples) {
                // Scaling by 32767 keeps +1.0 from wrapping; -1.0 becomes -32767.
                val value = (sample.coerceIn(-1.0f, 1.0f) * 32767.0f).toInt().toShort()
                pcmBuffer.putShort(value)
            }
            fos.write(pcmBuffer.array())
        }
    }
}
