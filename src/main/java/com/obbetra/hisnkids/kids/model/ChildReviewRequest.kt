package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * A child's "ask a parent" request for one video, stored in child_review_requests.
 */
@Serializable
data class ChildReviewRequest(
    val id: Long = 0,
    val childProfileId: Long,
    val childName: String,
    val videoId: String,
    val videoTitle: String,
    val channelName: String = "",
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val reasonForReview: String = "",
    val status: RequestStatus = RequestStatus.PENDING,
    val requestedAt: Long = System.currentTimeMillis()
)
