/*
 * Runs verifyCandidateCheck on every video in its own async child, with the shared semaphore
 * limiting concurrency; results align index-for-index with the input.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Verify [videos] with bounded parallelism. Order-preserving. */
internal suspend fun MainViewModel.verifyCandidatesOk(videos: List<VideoSummary>, gate: Semaphore): List<Boolean> = coroutineScope {
    videos.map { v -> async { verifyCandidateCheck(gate, v) } }.awaitAll()
}
