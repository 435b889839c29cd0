/*
 * Serves one HisnPlayer as both the state source and the controller. The state flow is the
 * player's own, read once at construction, and every command, including the audio processor
 * lookup, goes straight to the player. The player therefore holds all behaviour, and release ends
 * it for both roles.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.extractor.model.StreamDetails

import kotlinx.coroutines.flow.StateFlow

class DefaultPlaybackManager(
    private val player: HisnPlayer,
) : PlaybackRepository, PlaybackController {

    override val playbackState: StateFlow<PlaybackState> = player.playbackState

    override fun playStream(details: StreamDetails) = player.playStream(details)
    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun togglePlayPause() = player.togglePlayPause()
    override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
    override fun setAudioMode(mode: AudioProcessingMode): Boolean = player.setAudioMode(mode)
    override fun setSimulatedDelay(delayMs: Long) = player.setSimulatedDelay(delayMs)
    override fun getAudioProcessor(): HisnAudioProcessor = player.audioProcessor
    override fun release() = player.release()
}
