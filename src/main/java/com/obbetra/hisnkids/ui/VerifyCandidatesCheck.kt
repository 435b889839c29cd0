package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.AppLog
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

/**
 * Playability check for one candidate. Stream resolution is bounded by a
 * 12 second timeout; a timeout or an error that is not "unavailable" keeps
 * the candidate.
 */
internal suspend fun MainViewModel.verifyCandidateCheck(
    gate: Semaphore,
    v: VideoSummary,
): Boolean {
    // Acquired outside the try, so release runs only after a successful acquire.
    gate.acquire()
    try {
        // Already resolved earlier? Judge the cached stream.
        val cached = cachedStream(v.id)
        if (cached != null) return verdictFor(v.id, cached).allowed
        // A timeout gives a null result, so neither branch below matches and the candidate is
        // kept.
        val result = withTimeoutOrNull(12_000L) { videoRepository.getStreamDetails(v.id) }
        val info = result?.getOrNull()
        return when {
            info != null -> {
                val verdict = verdictFor(v.id, info)
                // Only allowed streams are cached, with their fetch time, so a rejected video is
                // resolved again on the next check.
                if (verdict.allowed) streamCache[v.id] = System.currentTimeMillis() to info
                else AppLog.i("HisnSafety", "rejected '${info.title.take(40)}': ${verdict.reason}")
                verdict.allowed
            }
            isUnavailable(result?.exceptionOrNull()) -> {
                AppLog.w(
                    "HisnVerify",
                    "dropping unplayable ${v.id}: ${result?.exceptionOrNull()?.message?.take(70)}",
                )
                false
            }
            else -> true
        }
    } finally {
        gate.release()
    }
}
