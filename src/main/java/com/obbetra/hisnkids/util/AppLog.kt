/*
 * Mirrors each log call to Logcat and appends a formatted line to a shared deque capped at 2,000
 * entries, dropping the oldest first.
 */
package com.obbetra.hisnkids.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The in-app log: every line goes to Logcat and to a bounded in-memory buffer that
 * [LogExporter] shares.
 */
object AppLog {
    private const val MAX_LINES = 2_000
    /**
     * ArrayDeque is not thread-safe, so every read and write locks on it.
     */
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe either, hence its own lock in add.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun d(tag: String, msg: String) { Log.d(tag, msg); add("D", tag, msg, null) }
    fun i(tag: String, msg: String) { Log.i(tag, msg); add("I", tag, msg, null) }
    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t); add("W", tag, msg, t) }
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t); add("E", tag, msg, t) }

    /** The buffered lines, oldest first. */
    fun dump(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun add(level: String, tag: String, msg: String, t: Throwable?) {
        val line = buildString {
            append(synchronized(timeFormat) { timeFormat.format(Date()) })
            append(' ').append(level).append('/').append(tag).append(": ").append(msg)
            // A stack trace adds newlines, so one entry can span many lines of dump.
            if (t != null) append('\n').append(Log.getStackTraceString(t))
        }
        synchronized(lines) {
            lines.addLast(line)
            // Trims after adding: the 2,001st line evicts the oldest.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}
