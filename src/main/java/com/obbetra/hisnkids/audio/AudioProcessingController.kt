package com.obbetra.hisnkids.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Controller coordinating the background audio processing modes.
 * Holds an [AudioSeparationEngine] and forwards mode changes to the [HisnAudioProcessor].
 */
class AudioProcessingController(
    val engine: AudioSeparationEngine = DefaultAudioSeparationEngine(),
    val hisnAudioProcessor: HisnAudioProcessor = HisnAudioProcessor()
) {
    /**
     * Starts at REDUCE_MUSIC, the same mode init pushes to the processor, so flow and processor
     * agree before any setMode call.
     */
    private val _activeMode = MutableStateFlow(AudioProcessingMode.REDUCE_MUSIC)
    val activeMode: StateFlow<AudioProcessingMode> = _activeMode.asStateFlow()

    private val _statusMessage = MutableStateFlow("تنقية الصوت نشطة (DTLN Speech Enhancement)")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /** PCM diagnostics flow from the audio processor. */
    val pcmDiagnostics: StateFlow<PcmDiagnostics> = hisnAudioProcessor.diagnostics

    /** Preparation state flow from the audio processor. */
    val preparationState: StateFlow<AudioPreparationState> = hisnAudioProcessor.preparationState

    /**
     * Runs after the property initializers, so the processor is in REDUCE_MUSIC as soon as the
     * controller exists.
     */
    init {
        // Enforce REDUCE_MUSIC as Speech Enhancement mode by default
        hisnAudioProcessor.mode = AudioProcessingMode.REDUCE_MUSIC
    }

    /**
     * Updates the processing mode and the matching status message.
     */
    fun setMode(mode: AudioProcessingMode): Boolean {
        _activeMode.value = mode
        hisnAudioProcessor.mode = mode

        // The when covers every enum value, so adding a mode won't compile until it gets a message
        // here.
        _statusMessage.value = when (mode) {
            AudioProcessingMode.ORIGINAL -> "الصوت الأصلي نشط (Diagnostic Pass-through)"
            AudioProcessingMode.TEST_GAIN -> "نمط اختبار الكسب نشط (50% PCM Gain)"
            AudioProcessingMode.MUTE -> "كتم الصوت نشط رقمياً (PCM Zeroing)"
            AudioProcessingMode.REDUCE_MUSIC -> "تنقية الصوت نشطة (DTLN Background Reduction)"
            AudioProcessingMode.VOICE_ONLY -> "عزل الصوت البشري (Phase 9 Future Model)"
        }
        // Returns true for every mode, including modes the default engine reports as NotReady.
        return true
    }

    /**
     * Triggers a manual retry of the audio processing.
     */
    fun retryProcessing() {
        hisnAudioProcessor.retryAudioProcessing()
    }

    /**
     * Sets a simulated processing delay on the audio processor.
     */
    fun setSimulatedDelay(delayMs: Long) {
        hisnAudioProcessor.simulatedDelayMs = delayMs
    }

    /**
     * Returns true if current mode is MUTE.
     */
    fun isMuted(): Boolean = _activeMode.value == AudioProcessingMode.MUTE
}
