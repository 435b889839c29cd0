package com.obbetra.hisnkids.kids.policy

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.SearchMode

/**
 * Policy evaluation engine determining whether a video is suggested, searchable,
 * playable, or must be blocked based on active parent and child profiles.
 */
class KidsContentPolicy(private val modeManager: KidsModeManager) {

    /**
     * Compute policy evaluation for a given video.
     *
     * Priority order (top to bottom):
     * 1. Parent Mode always ALLOW.
     * 2. Blocked Channel Hard Block.
     * 3. Blocked Video Hard Block.
     * 4. Live/Shorts type checks.
     * 5. Explicit Video Allow.
     * 6. Explicit Channel Allow.
     * 7. Age keyword check for the youngest group.
     * 8. Search Restrictions check.
     * 9. Duration limit check.
     * 10. Keyword / Topic filter check.
     * 11. Verified seed videos.
     * 12. Allowed channels of the active profile.
     * 13. Unknown channels based on parent settings.
     */
    fun evaluateVideo(
        videoId: String,
        channelId: String?,
        channelName: String? = null,
        title: String? = null,
        durationSeconds: Long = 0,
        isLive: Boolean = false,
        isShort: Boolean = false,
        isFromSearch: Boolean = false
    ): ContentEvaluation {
        // 1. Parent Mode bypassing everything
        if (modeManager.isParentMode) {
            // Parent mode returns before any profile is read, so block lists, live, shorts and
            // duration limits never apply to a parent.
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.PARENT_MODE_BYPASS)
        }

        // Settings and profile are read once, so every later check sees the same snapshot. With no
        // active profile, every profile check is skipped and only seed IDs and
        // allowUnknownChannels decide.
        val settings = modeManager.parentSettings.value
        val activeChild = modeManager.activeProfile.value

        // 2. Blocked Channels hard block
        if (channelId != null && activeChild?.blockedChannels?.contains(channelId) == true) {
            // Block lists run before the explicit allows, so a video that is allowed but sits in a
            // blocked channel is still blocked.
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.CHANNEL_BLOCKED,
                "هذه القناة محظورة"
            )
        }

        // 3. Blocked Video hard block
        if (activeChild?.blockedVideos?.contains(videoId) == true) {
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.VIDEO_BLOCKED,
                "هذا الفيديو محظور"
            )
        }

        // 4. Live Stream / Shorts restrictions
        if (isLive && activeChild != null && !activeChild.allowLive) {
            // Live and shorts limits also come before the explicit allows, so an explicitly
            // allowed live video is still blocked when allowLive is false.
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.LIVE_DISABLED,
                "البث المباشر غير مسموح"
            )
        }
        if (isShort && activeChild != null && !activeChild.allowShorts) {
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.SHORTS_DISABLED,
                "المقاطع القصيرة غير مسموحة"
            )
        }

        // 5. Explicitly allowed videos
        if (activeChild?.allowedVideos?.contains(videoId) == true) {
            // An explicit allow skips the age, search, duration and keyword checks below.
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.EXPLICIT_VIDEO_ALLOWED)
        }

        // 6. Explicitly allowed Channels
        if (channelId != null && activeChild?.allowedChannels?.contains(channelId) == true) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.EXPLICIT_CHANNEL_ALLOWED)
        }

        // 7. Age checks
        activeChild?.let { child ->
            val targetAge = child.computedAge
            // A null title becomes empty, so no age keyword can match it.
            val lowerTitle = title?.lowercase() ?: ""

            // Very basic age-inappropriate keyword metadata assessment for the youngest
            if (child.ageGroup == AgeGroup.AGE_3_5) {
                // Keywords are matched as substrings of the lowercased title. This check runs only
                // for AGE_3_5.
                val badKeywordsForYoungest = listOf("رعب", "مخيف", "مرعب", "horror", "scary", "death", "قتل", "حرب")
                val containsBad = badKeywordsForYoungest.any { badKey -> lowerTitle.contains(badKey) }
                if (containsBad) {
                    return ContentEvaluation(
                        PolicyDecision.BLOCK,
                        PolicyReason.AGE_MISMATCH,
                        "محتوى غير مناسب للعمر"
                    )
                }
            }
        }

        // 8. Search restrictions
        if (isFromSearch && activeChild != null) {
            if (!activeChild.searchEnabled) {
                // This applies only when the video came from search. Browsing is not affected by
                // searchEnabled.
                return ContentEvaluation(
                    PolicyDecision.BLOCK,
                    PolicyReason.SEARCH_DISABLED,
                    "البحث غير مفعل"
                )
            }
            if (activeChild.searchMode == SearchMode.ALLOWED_CHANNELS_ONLY) {
                val isChannelAllowed = channelId != null && activeChild.allowedChannels.contains(channelId)
                if (!isChannelAllowed) {
                    // An out-of-list channel goes to parent review here rather than being blocked.
                    return ContentEvaluation(
                        PolicyDecision.PARENT_REVIEW,
                        PolicyReason.SEARCH_MODE_RESTRICTED,
                        "قناة خارج قائمة القنوات المسموحة"
                    )
                }
            }
        }

        // 9. Duration limits
        if (activeChild != null && durationSeconds > 0) {
            // The product is a Long and is compared in seconds. For example, a 15-minute limit
            // gives 900, so a 901-second video is blocked. A duration of 0 skips this check.
            val maxDurationSecs = activeChild.maximumVideoDurationMinutes * 60L
            if (durationSeconds > maxDurationSecs) {
                return ContentEvaluation(
                    PolicyDecision.BLOCK,
                    PolicyReason.DURATION_EXCEEDED,
                    "مدة الفيديو تتجاوز الحد المسموح"
                )
            }
        }

        // 10. Keywords and Topics filtering
        activeChild?.let { child ->
            if (!title.isNullOrBlank()) {
                val lowerTitle = title.lowercase()
                
                // Check blocked keywords
                child.blockedKeywords.forEach { blockedKeyword ->
                    if (blockedKeyword.isNotBlank() && lowerTitle.contains(blockedKeyword.lowercase())) {
                        return ContentEvaluation(
                            PolicyDecision.BLOCK,
                            PolicyReason.TOPIC_BLOCKED,
                            "يحتوي على كلمة محظورة ($blockedKeyword)"
                        )
                    }
                }
            }
        }

        // 11. Seed / Approved videos
        val verifiedSeedIds = setOf("SMDEeb5qhBc", "aqz-KE-bpKQ", "jNQXAC9IVRw")
        // Seed IDs are allowed even with no profile or allowUnknownChannels off, but only after
        // every block check above.
        if (videoId in verifiedSeedIds) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
        }

        // 12. Allowed channels of the active profile
        if (channelId != null && activeChild != null && channelId in activeChild.allowedChannels) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
        }

        // 13. Default Unknown Channel handling based on parent settings
        if (settings.allowUnknownChannels) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
        }

        // The fallback is parent review, not a block.
        return ContentEvaluation(
            PolicyDecision.PARENT_REVIEW,
            PolicyReason.UNKNOWN_CHANNEL,
            "قناة تحتاج موافقة ولي الأمر"
        )
    }

    /**
     * Evaluates if the search action is enabled.
     */
    fun canSearch(): Boolean {
        if (modeManager.isParentMode) return true
        val child = modeManager.activeProfile.value
        // With no active profile, search is off.
        return child?.searchEnabled == true
    }

    /**
     * Evaluates if related videos may be shown; only in parent mode.
     */
    fun canShowRelatedVideos(): Boolean {
        return modeManager.isParentMode
    }
}
