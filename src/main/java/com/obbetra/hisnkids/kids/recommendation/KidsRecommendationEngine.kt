package com.obbetra.hisnkids.kids.recommendation

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision

/**
 * Score engine that ranks candidate videos locally based on allowed channels,
 * the child's interests and engagement signals.
 */
class KidsRecommendationEngine(private val contentPolicy: KidsContentPolicy) {

    /**
     * Scans video candidates, verifies each one with the KidsContentPolicy,
     * and assigns them compound scores.
     */
    fun filterAndScoreCandidates(
        candidates: List<VideoSummary>,
        profile: ChildProfile?,
        likedVideoIds: Set<String> = emptySet(),
        dislikedVideoIds: Set<String> = emptySet(),
        watchedVideoIds: Set<String> = emptySet(),
        favoriteVideoIds: Set<String> = emptySet()
    ): List<ScoredVideo> {
        // Equal scores keep candidate order, because the final sort is stable.
        val scoredList = mutableListOf<ScoredVideo>()

        // Candidates are evaluated with isLive, isShort and isFromSearch left false, so those
        // rules do not filter here. Both BLOCK and PARENT_REVIEW results are dropped.
        candidates.forEach { candidate ->
            // Do not recommend blocked elements
            val decision = contentPolicy.evaluateVideo(
                videoId = candidate.id,
                channelId = candidate.channelId,
                channelName = candidate.channelName,
                title = candidate.title,
                durationSeconds = candidate.durationSeconds
            )

            // Only allowed videos that were not disliked are scored
            if (decision.decision == PolicyDecision.ALLOW && candidate.id !in dislikedVideoIds) {
                // For example, allowed channel, two interests, liked and watched gives
                // 100+50+70+40-30 = 230.
                var score = 100

                profile?.let { child ->
                    // Boost if channel matches
                    if (candidate.channelId != null && candidate.channelId in child.allowedChannels) {
                        score += 50
                    }

                    // Boost based on explicit interests matches
                    var matchedInterest: String? = null
                    // Each matching interest adds 35. matchedInterest keeps the first match in
                    // list order.
                    child.interests.forEach { interest ->
                        if (candidate.title.lowercase().contains(interest.lowercase())) {
                            score += 35
                            if (matchedInterest == null) matchedInterest = interest
                        }
                    }

                    // Engagement actions
                    if (candidate.id in likedVideoIds) score += 40
                    if (candidate.id in favoriteVideoIds) score += 50
                    if (candidate.id in watchedVideoIds) score -= 30 // Urge for variety if already watched

                    scoredList.add(ScoredVideo(candidate, score, matchedInterest))
                } ?: run {
                    // Without a profile every allowed video scores a flat 100, and the engagement
                    // sets are ignored.
                    scoredList.add(ScoredVideo(candidate, score, null))
                }
            }
        }

        // Sort by descending score
        return scoredList.sortedByDescending { it.score }
    }

    /**
     * Groups Video sections into readable Arabic categories for layout consumption.
     */
    fun buildHomeSections(
        scoredVideos: List<ScoredVideo>,
        profile: ChildProfile?
    ): Map<String, List<VideoSummary>> {
        val sections = mutableMapOf<String, MutableList<VideoSummary>>()

        // Base sections to populate
        val titleForYou = "مقاطع تناسبك"
        val titleFromYourChannels = "جديد من قنواتك"
        val titleQuranic = "القرآن الكريم"
        val titleStories = "قصص وحكايات"
        val titleFavoriteTopic = "لأنك تحب ${profile?.interests?.firstOrNull() ?: "العلوم"}"

        // The map keeps insertion order, so sections appear in this getOrPut order.
        val forYouSection = sections.getOrPut(titleForYou) { mutableListOf() }
        val fromChannels = sections.getOrPut(titleFromYourChannels) { mutableListOf() }
        val storySection = sections.getOrPut(titleStories) { mutableListOf() }
        val quranicSection = sections.getOrPut(titleQuranic) { mutableListOf() }
        val favSection = sections.getOrPut(titleFavoriteTopic) { mutableListOf() }

        // Input order decides which videos fill each 10-slot section. A video may land in several
        // sections.
        scoredVideos.forEach { scored ->
            val vid = scored.video
            val vTitle = vid.title.lowercase()

            // populate generic feed
            if (forYouSection.size < 10) forYouSection.add(vid)

            // from allowed channels
            profile?.let { child ->
                if (vid.channelId != null && child.allowedChannels.contains(vid.channelId)) {
                    if (fromChannels.size < 10) fromChannels.add(vid)
                }
            }

            // Auto-allocate to thematic sections based on keywords
            if (vTitle.contains("قرآن") || vTitle.contains("سورة") || vTitle.contains("تلاوة") || vTitle.contains("آية")) {
                if (quranicSection.size < 10) quranicSection.add(vid)
            }
            if (vTitle.contains("قصة") || vTitle.contains("حكاية") || vTitle.contains("قصص") || vTitle.contains("أصحاب")) {
                if (storySection.size < 10) storySection.add(vid)
            }

            // Priority interests mapping
            val targetTopic = profile?.interests?.firstOrNull() ?: "العلوم"
            // With no profile or no interests, the fallback topic is used, matching the section
            // title.
            if (vTitle.contains(targetTopic.lowercase())) {
                if (favSection.size < 10) favSection.add(vid)
            }
        }

        // Empty sections are removed, and the rest keep their order.
        return sections.filterValues { it.isNotEmpty() }
    }
}
