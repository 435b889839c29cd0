/*
 * Holds one child's serializable settings: identity, avatar slug, birth date, interests, allow and
 * block lists for channels, videos and keywords, video length and daily watch limits, and switches
 * for search, shorts and live content. ageGroup and computedAge both come from birthYear, and the
 * companion lists the avatar and interest choices.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * ageGroup uses the default only when no value is passed, so an explicit ageGroup can disagree
 * with birthYear.
 */
@Serializable
data class ChildProfile(
    val id: Long = 0,
    val name: String,
    val avatar: String = "child_boy", // Slug name of avatar icon
    val birthYear: Int = 2020,
    val birthMonth: Int = 1,
    val birthDay: Int = 1,
    val ageGroup: AgeGroup = AgeGroup.fromBirthYear(birthYear),
    val interests: List<String> = listOf("القرآن", "القصص", "التعلم"),

    // Profile permissions controls
    val allowedChannels: List<String> = emptyList(),
    val blockedChannels: List<String> = emptyList(),
    val allowedVideos: List<String> = emptyList(),
    val blockedVideos: List<String> = emptyList(),
    val blockedKeywords: List<String> = emptyList(),

    // Filter/limit settings
    val maximumVideoDurationMinutes: Int = 60,
    val dailyWatchLimitMinutes: Int = 60,

    // Search/browsing constraints
    val searchEnabled: Boolean = true,
    val searchMode: SearchMode = SearchMode.SAFE_RECOMMENDED,
    val allowShorts: Boolean = false,
    val allowLive: Boolean = false,

    // Timestamps
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * birthMonth and birthDay are ignored. A birthYear of 2020 gives 6, and 2027 gives -1, which
     * is raised to 1.
     */
    val computedAge: Int
        get() = (2026 - birthYear).coerceAtLeast(1) // Fixed reference year, never below 1

    companion object {
        // The avatar default, "child_boy", is the first entry.
        val AVAILABLE_AVATARS = listOf(
            "child_boy",
            "child_girl",
            "star",
            "moon",
            "lion",
            "cat",
            "rocket",
            "book"
        )

        // All three default interests appear in this list.
        val ALL_AVAILABLE_INTERESTS = listOf(
            "القرآن",
            "القصص",
            "العلوم",
            "الحيوانات",
            "التجارب",
            "الرسم",
            "التعلم",
            "التاريخ",
            "الفضاء",
            "اللغة العربية",
            "الرياضيات"
        )
    }
}
