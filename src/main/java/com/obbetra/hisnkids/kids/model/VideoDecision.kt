/*
 * Records one decision on a video for a child profile, serializable with kotlinx.serialization.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * An omitted id becomes 0, and an omitted timestamp takes the construction time in epoch
 * milliseconds.
 */
@Serializable
data class VideoDecision(
    val id: Long = 0,
    val videoId: String,
    val childProfileId: Long,
    val decision: DecisionType,
    val channelId: String? = null,
    val videoTitle: String? = null,
    val channelTitle: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
