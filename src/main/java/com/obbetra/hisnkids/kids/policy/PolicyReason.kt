/*
 * Names the reasons a ContentEvaluation can carry, so callers can tell which policy check produced
 * an allow, block or parent-review verdict.
 */
package com.obbetra.hisnkids.kids.policy

/**
 * The rule of KidsContentPolicy that decided an evaluation.
 */
enum class PolicyReason {
    PARENT_MODE_BYPASS,
    CHANNEL_BLOCKED,
    VIDEO_BLOCKED,
    LIVE_DISABLED,
    SHORTS_DISABLED,
    EXPLICIT_VIDEO_ALLOWED,
    EXPLICIT_CHANNEL_ALLOWED,
    AGE_MISMATCH,
    SEARCH_DISABLED,
    SEARCH_MODE_RESTRICTED,
    DURATION_EXCEEDED,
    TOPIC_BLOCKED,
    RECOMMENDED_SAFE,
    UNKNOWN_CHANNEL
}
