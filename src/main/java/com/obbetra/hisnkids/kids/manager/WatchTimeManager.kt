/*
 * Tracks each child's seconds watched per local calendar day in SharedPreferences and republishes
 * a minutes-based summary through a StateFlow after every read, add or reset. Callers feed
 * playback seconds through addPlayedSeconds. canStartNewVideo only reads the last published
 * summary, so refreshUsage should run for the active profile before it is checked.
 */
package com.obbetra.hisnkids.kids.manager

import android.content.Context
import android.content.SharedPreferences
import com.obbetra.hisnkids.kids.model.ChildProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * يحسب وقت المشاهدة اليومي بالثواني لكل ابن ويحفظه محليًا.
 */
class WatchTimeManager(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("watch_time", Context.MODE_PRIVATE)

    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    /**
     * Starts with a placeholder summary that reflects no stored usage until a profile is
     * published.
     */
    private val _summary = MutableStateFlow(WatchTimeSummary(60, 0, 60, false))
    val summary: StateFlow<WatchTimeSummary> = _summary.asStateFlow()

    private fun todayKey(childId: Long): String {
        // SimpleDateFormat is not thread-safe
        val day = synchronized(dayFormat) { dayFormat.format(Date()) }
        // Keys embed the device-local date, so a new day reads as zero without any reset.
        return "used_${childId}_$day"
    }

    fun usedSecondsToday(childId: Long): Long =
        prefs.getLong(todayKey(childId), 0L)

    fun addPlayedSeconds(profile: ChildProfile?, seconds: Int = 1) {
        // A null profile is ignored and the summary stays unchanged.
        val current = profile ?: return
        val newUsed = usedSecondsToday(current.id) + seconds
        prefs.edit().putLong(todayKey(current.id), newUsed).apply()
        publish(current, newUsed)
    }

    fun refreshUsage(profile: ChildProfile?) {
        val current = profile ?: return
        publish(current, usedSecondsToday(current.id))
    }

    fun resetTodayUsage(profile: ChildProfile?) {
        val current = profile ?: return
        prefs.edit().putLong(todayKey(current.id), 0L).apply()
        publish(current, 0L)
    }

    private fun publish(profile: ChildProfile, usedSeconds: Long) {
        val limitMinutes = profile.dailyWatchLimitMinutes
        // Zero or negative limits are published with -1, which canStartNewVideo reads as no limit,
        // and are never marked exceeded.
        if (limitMinutes <= 0) {
            _summary.value = WatchTimeSummary(
                -1,
                (usedSeconds / 60L).toInt(),
                9999,
                false
            )
            return
        }
        val limitSeconds = limitMinutes * 60L
        val remainingSeconds = (limitSeconds - usedSeconds).coerceAtLeast(0L)
        _summary.value = WatchTimeSummary(
            limitMinutes,
            (usedSeconds / 60L).toInt(),
            ((remainingSeconds + 59L) / 60L).toInt(),
            usedSeconds >= limitSeconds
        )
    }

    fun canStartNewVideo(): Boolean {
        val summary = _summary.value
        return summary.dailyLimitMinutes < 0 || !summary.isTimeExceeded
    }
}
