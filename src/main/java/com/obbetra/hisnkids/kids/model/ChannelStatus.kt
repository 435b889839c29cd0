package com.obbetra.hisnkids.kids.model

/**
 * A parent's rule for a channel; new rules start as NEEDS_REVIEW.
 */
enum class ChannelStatus { ALLOWED, BLOCKED, NEEDS_REVIEW }
