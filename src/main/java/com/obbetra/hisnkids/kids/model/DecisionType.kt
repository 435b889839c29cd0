package com.obbetra.hisnkids.kids.model

/**
 * Stored by name in video_decisions.decision: ALLOW and BLOCK are a parent's decisions, LIKE and
 * DISLIKE the child's feedback.
 */
enum class DecisionType { ALLOW, BLOCK, LIKE, DISLIKE }
