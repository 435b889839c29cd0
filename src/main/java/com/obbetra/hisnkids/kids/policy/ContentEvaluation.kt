package com.obbetra.hisnkids.kids.policy

/**
 * A policy verdict with its reason and, for a block or review, the Arabic message shown to the child.
 */
data class ContentEvaluation(
    val decision: PolicyDecision,
    val reason: PolicyReason,
    val messageArabic: String? = null
)
