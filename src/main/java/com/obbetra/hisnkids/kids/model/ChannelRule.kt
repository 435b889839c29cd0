/*
 * Serializable per-channel rule defaulting to needs-review status, an empty thumbnail and a
 * creation time in epoch milliseconds.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelRule(
    val channelId: String,
    val channelName: String,
    val thumbnailUrl: String = "",
    val status: ChannelStatus = ChannelStatus.NEEDS_REVIEW,
    val note: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
