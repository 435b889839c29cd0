package com.obbetra.hisnkids.kids.policy

/**
 * Outcome of KidsContentPolicy.evaluateVideo.
 */
enum class PolicyDecision { ALLOW, BLOCK, PARENT_REVIEW }
