package com.obbetra.hisnkids.util

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Gathers the app log and shares it as text.
 */
object LogExporter {

    private const val MAX_CHARS = 120_000

    /** The current log, trimmed from the start if it is longer than [MAX_CHARS]. */
    fun collect(): String {
        val text = AppLog.dump()
        // Keeps only the end of the text, so a 150,000-character log loses its first 30,000
        // characters.
        return if (text.length <= MAX_CHARS) text else text.takeLast(MAX_CHARS)
    }

    /** Opens the system share sheet with the log as the message body. */
    fun share(context: Context) {
        val body = buildString {
            appendLine("Hisn Kids log — ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
            appendLine("=".repeat(40))
            // The header lines are added outside the MAX_CHARS limit.
            append(collect())
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Hisn Kids log")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        context.startActivity(
            Intent.createChooser(intent, "إرسال السجل")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
