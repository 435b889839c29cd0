/*
 * Holds the parent-side configuration as one immutable, serializable record, including PIN hash
 * data, failed attempts and lockout time, the active child profile, and screen, audio and
 * night-hour settings, with constructor defaults for every field.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills fields missing from the input with these defaults when decoding.
 */
@Serializable
data class ParentSettings(
    val id: Long = SINGLETON_ID,
    val parentPinEnabled: Boolean = false,
    val parentPinHash: String? = null,
    val parentPinSalt: String? = null,
    val parentPinIterations: Int = DEFAULT_PBKDF2_ITERATIONS,
    val activeChildProfileId: Long? = null,
    val allowUnknownChannels: Boolean = true,
    val failedPinAttempts: Int = 0,
    val lockoutUntilTimestamp: Long = 0L,
    val audioProcessingRequired: Boolean = true,
    val eyeWarmFilterEnabled: Boolean = true,
    val eyeWarmFilterStrength: Float = 0.2f,
    val maxBrightnessPercent: Int = 50,
    val eyeBreaksEnabled: Boolean = true,
    val nightModeEnabled: Boolean = true,
    val nightStartHour: Int = 19,
    val nightEndHour: Int = 6,
    val requireMadeForKids: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Default id, so every instance built without an explicit id gets the same value.
         */
        const val SINGLETON_ID = 1L
        const val DEFAULT_PBKDF2_ITERATIONS = 100_000

        /**
         * updatedAt reads the clock on each call, so two defaults made at different moments are
         * not equal.
         */
        fun createDefault(): ParentSettings = ParentSettings()
    }
}
