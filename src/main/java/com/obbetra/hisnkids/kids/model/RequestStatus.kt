package com.obbetra.hisnkids.kids.model

/**
 * Stored by name in child_review_requests.status; a new request is PENDING.
 */
enum class RequestStatus { PENDING, APPROVED_VIDEO, APPROVED_CHANNEL, REJECTED, BLOCKED_CHANNEL }
