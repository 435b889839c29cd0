package com.obbetra.hisnkids

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's ShadowAudioTrack reports every written frame as already played
 *  (getPlaybackHeadPosition = bytesWritten / frameSize) and accepts every write, so media3 "plays" 3 s of
 *  audio in ~0 fake ms. This shadow caps the head position at (fake) elapsed playing time x sample rate
 *  and, like a real track, accepts writes only while (written - played) fits in bufferSizeInFrames.
 *  Use with @Config(shadows = [PacedShadowAudioTrack::class]) and a fake clock that follows wall time. */
@Implements(AudioTrack::class)
class PacedShadowAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var real: AudioTrack
    private var playingSinceMs = -1L
    private var accumulatedMs = 0L

    @Implementation override fun play() { super.play(); if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis() }

    @Implementation protected fun pause() {
        if (playingSinceMs >= 0) { accumulatedMs += SystemClock.uptimeMillis() - playingSinceMs; playingSinceMs = -1 }
    }

    @Implementation override fun flush() { super.flush(); accumulatedMs = 0; if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis() }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val ms = accumulatedMs + if (playingSinceMs >= 0) SystemClock.uptimeMillis() - playingSinceMs else 0
        return minOf(written, ms * real.sampleRate / 1000).toInt()
    }

    private fun frameBytes() = real.channelCount * when (real.audioFormat) {
        android.media.AudioFormat.ENCODING_PCM_8BIT -> 1; android.media.AudioFormat.ENCODING_PCM_FLOAT -> 4; else -> 2 }

    /** bytes the "hardware" buffer can take now */
    private fun room(): Int {
        val written = super.getPlaybackHeadPosition().toLong()          // frames received so far
        val free = real.bufferSizeInFrames - (written - getPlaybackHeadPosition())
        return (maxOf(0L, free) * frameBytes()).toInt()
    }

    @Implementation override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        super.native_write_native_bytes(audioData, positionInBytes, minOf(sizeInBytes, room()), format, isBlocking)

    @Implementation override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        super.native_write_byte(audioData, offsetInBytes, minOf(sizeInBytes, room()), format, isBlocking)
}
