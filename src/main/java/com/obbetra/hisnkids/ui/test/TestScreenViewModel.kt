/*
 * Drives the test screen. The typed URL lives in a private state flow, extractVideo fetches stream
 * details for it and runs the content policy, and playVideo hands the stored details to the
 * playback controller. The mode, profile and playback flows are passed through from their sources.
 * Playing needs a successful extraction first.
 */
package com.obbetra.hisnkids.ui.test

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.playback.PlaybackController
import com.obbetra.hisnkids.playback.PlaybackRepository
import com.obbetra.hisnkids.playback.PlaybackState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TestScreenViewModel(
    private val videoRepository: VideoPlatformRepository,
    val modeManager: KidsModeManager,
    private val contentPolicy: KidsContentPolicy,
    private val playbackController: PlaybackController,
    playbackRepository: PlaybackRepository
) : ViewModel() {

    /**
     * Every update copies the current value, so fields it does not name are kept.
     */
    private val _uiState = MutableStateFlow(TestUiState())
    val uiState: StateFlow<TestUiState> = _uiState.asStateFlow()

    val currentMode: StateFlow<KidsMode> = modeManager.currentMode
    val activeProfile: StateFlow<ChildProfile?> = modeManager.activeProfile
    val playbackState: StateFlow<PlaybackState> = playbackRepository.playbackState

    fun onUrlChange(newUrl: String) {
        _uiState.value = _uiState.value.copy(urlInput = newUrl)
    }

    fun extractVideo() {
        // Whitespace is trimmed before the blank check, so a URL of only spaces starts no request.
        val url = _uiState.value.urlInput.trim()
        if (url.isBlank()) return

        // Results from an earlier run are cleared first, so stale details never show beside the
        // new loading flag.
        _uiState.value = _uiState.value.copy(
            isExtracting = true,
            extractionError = null,
            extractedDetails = null,
            policyEvaluation = null
        )

        viewModelScope.launch {
            val result = videoRepository.getStreamInfo(url)
            // On success, the details and the policy's verdict are stored together. On failure,
            // the exception message, or an Arabic fallback, is stored and details stay null from
            // the reset.
            result.onSuccess { details ->
                val evaluation = contentPolicy.evaluateVideo(
                    videoId = details.videoId,
                    channelId = details.channelId,
                    title = details.title,
                    durationSeconds = details.durationSeconds,
                    isLive = details.isLive,
                    isShort = details.isShort
                )
                _uiState.value = _uiState.value.copy(
                    isExtracting = false,
                    extractedDetails = details,
                    policyEvaluation = evaluation,
                    extractionError = null
                )
            }.onFailure { exception ->
                _uiState.value = _uiState.value.copy(
                    isExtracting = false,
                    extractionError = exception.localizedMessage ?: "فشل في استخراج بيانات الفيديو"
                )
            }
        }
    }

    fun playVideo() {
        val details = _uiState.value.extractedDetails ?: return
        Log.i("TestScreenViewModel", "playVideo invoked for: ${details.title}")
        playbackController.playStream(details)
    }

    fun togglePlayPause() {
        playbackController.togglePlayPause()
    }

    fun seekTo(positionMs: Long) {
        playbackController.seekTo(positionMs)
    }

    fun setAudioMode(mode: AudioProcessingMode) {
        // The controller reports whether the mode is supported, and that choice picks the Arabic
        // status message.
        val supported = playbackController.setAudioMode(mode)
        _uiState.value = _uiState.value.copy(
            audioStatusMessage = if (supported) {
                "تم تفعيل نمط: $mode"
            } else {
                "النمط $mode غير جاهز حالياً"
            }
        )
    }

    fun setSimulatedDelay(delayMs: Long) {
        playbackController.setSimulatedDelay(delayMs)
    }

    /**
     * From child mode, the PIN (possibly null) goes to enterParentMode. From any other mode, the
     * app returns to child mode without one.
     */
    fun toggleMode(pinInput: String? = null) {
        if (modeManager.isChildMode) {
            modeManager.enterParentMode(pinInput)
        } else {
            modeManager.exitToChildMode()
        }
    }

    /**
     * The controller is released only when the view model ends, not on configuration changes.
     */
    override fun onCleared() {
        super.onCleared()
        playbackController.release()
    }
}
