/*
 * Declares the commands a player accepts: load a stream from StreamDetails, transport and seek,
 * audio processing mode and simulated delay, access to the audio processor, and release.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.extractor.model.StreamDetails

/**
 * Playback commands.
 */
interface PlaybackController {
    fun playStream(details: StreamDetails)
    fun play()
    fun pause()
    fun togglePlayPause()
    fun seekTo(positionMs: Long)
    /** False when the mode was not accepted. */
    fun setAudioMode(mode: AudioProcessingMode): Boolean
    fun setSimulatedDelay(delayMs: Long)
    fun getAudioProcessor(): HisnAudioProcessor
    fun release()
}
