/*
 * Pairs a candidate video with its ranking score and the first interest its title matched, null
 * when none did.
 */
package com.obbetra.hisnkids.kids.recommendation

import com.obbetra.hisnkids.extractor.model.VideoSummary

data class ScoredVideo(
    val video: VideoSummary,
    val score: Int,
    val matchedTopic: String? = null
)
