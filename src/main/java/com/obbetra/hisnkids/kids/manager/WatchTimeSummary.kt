package com.obbetra.hisnkids.kids.manager

/**
 * Today's watch time of the active child. A dailyLimitMinutes of -1 means no limit.
 */
data class WatchTimeSummary(
    val dailyLimitMinutes: Int,
    val usedMinutesToday: Int,
    val remainingMinutesToday: Int,
    val isTimeExceeded: Boolean
)
