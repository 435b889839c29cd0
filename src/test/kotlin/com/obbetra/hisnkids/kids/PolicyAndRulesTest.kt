/*
 * Tests the rules behind the feed, search and player through the app's own objects: the content
 * policy and the order of its checks, ContentSafetyClassifier, the recommendation engine's scores
 * and sections, watch-time accounting and the log export. child() is how each test sets the
 * profile: the first call onboards, and later calls overwrite the active profile, so a test can
 * change one field and check the effect. verdict() fixes default inputs that the first profile
 * allows, so each assertion varies only the inputs that matter.
 */
package com.obbetra.hisnkids.kids

import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.TestSupport
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.WatchTimeSummary
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.SearchMode
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.util.AppLog
import com.obbetra.hisnkids.util.LogExporter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the feed, search and player rest on: policy order, classifier, ranking, watch time, log. */
@RunWith(RobolectricTestRunner::class)
class PolicyAndRulesTest {
    /**
     * These are getters, so every access fetches the app's current objects instead of keeping ones
     * from before a singleton reset.
     */
    private val app get() = ApplicationProvider.getApplicationContext<HisnApp>()
    private val policy get() = app.contentPolicy

    @After fun tearDown() = TestSupport.resetAppSingletons()

    /**
     * On first use it waits for the manager's initial load and onboards with PIN 2468, which the
     * parent-mode check later enters. Otherwise it saves the given profile under the active id,
     * replacing the old one.
     */
    private fun child(profile: ChildProfile): ChildProfile = runBlocking {
        val manager = app.modeManager
        if (manager.activeProfile.value == null) {
            TestSupport.waitFor(what = "initial state") { manager.isOnboardingRequired.value }
            manager.completeOnboarding("2468", profile)
        }
        else manager.saveChildProfile(profile.copy(id = manager.activeProfile.value!!.id))
        manager.activeProfile.value!!
    }

    /**
     * Passes null for the argument after the channel and keeps only the decision and reason, so
     * assertions compare pairs.
     */
    private fun verdict(id: String = "v", channel: String? = "ch", title: String = "قصة", seconds: Long = 60,
                        live: Boolean = false, short: Boolean = false, search: Boolean = false) =
        policy.evaluateVideo(id, channel, null, title, seconds, live, short, search).let { it.decision to it.reason }

    @Test fun policyAppliesItsRulesInOrder() {
        child(ChildProfile(name = "س", birthYear = 2019, blockedChannels = listOf("bad"), allowedVideos = listOf("ok", "long"),
            blockedVideos = listOf("no"), allowedChannels = listOf("good"), blockedKeywords = listOf("Dragon"), maximumVideoDurationMinutes = 15))
        // A blocked channel outranks an explicitly allowed video, and on the next line a blocked
        // video outranks an allowed channel.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.CHANNEL_BLOCKED, verdict(id = "ok", channel = "bad"))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.VIDEO_BLOCKED, verdict(id = "no", channel = "good"))
        // Live and shorts are refused before the explicit video allowance is considered, with the
        // profile's other settings left at their defaults.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.LIVE_DISABLED, verdict(id = "ok", live = true))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.SHORTS_DISABLED, verdict(id = "ok", short = true))
        // An explicitly allowed video skips the 15-minute limit, so 5000 s passes.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.EXPLICIT_VIDEO_ALLOWED, verdict(id = "long", seconds = 5000))
        // An allowed channel skips the keyword check, even though this title would otherwise match
        // Dragon.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.EXPLICIT_CHANNEL_ALLOWED, verdict(channel = "good", title = "dragon"))
        assertEquals(PolicyDecision.ALLOW to PolicyReason.RECOMMENDED_SAFE, verdict(seconds = 900))
        // The limit is 15 × 60 = 900 s and includes its end: 900 passes and 901 is blocked.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.DURATION_EXCEEDED, verdict(seconds = 901))
        // Keyword matching ignores case, so Dragon matches DRAGON.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, verdict(title = "The DRAGON king"))

        // Copying the active profile keeps its lists and limits; only age and search change.
        child(app.modeManager.activeProfile.value!!.copy(birthYear = 2023, ageGroup = AgeGroup.AGE_3_5, searchEnabled = false))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.AGE_MISMATCH, verdict(title = "قصة رعب"))
        // Turning search off blocks only results marked as coming from search; the same video
        // outside search passes.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.SEARCH_DISABLED, verdict(search = true))
        assertEquals(PolicyDecision.ALLOW to PolicyReason.RECOMMENDED_SAFE, verdict(search = false))
        assertFalse(policy.canSearch())
        child(app.modeManager.activeProfile.value!!.copy(searchEnabled = true, searchMode = SearchMode.ALLOWED_CHANNELS_ONLY))
        // In allowed-channels-only mode, a search hit from an unlisted channel goes to parent
        // review instead of being blocked.
        assertEquals(PolicyDecision.PARENT_REVIEW to PolicyReason.SEARCH_MODE_RESTRICTED, verdict(search = true))
        assertTrue(policy.canSearch())

        runBlocking { app.modeManager.updateParentSettings { it.copy(allowUnknownChannels = false) } }
        // With unknown channels refused, a video from ch, which is listed nowhere, waits for
        // parent review. The next id still passes, and related videos are hidden.
        assertEquals(PolicyDecision.PARENT_REVIEW to PolicyReason.UNKNOWN_CHANNEL, verdict())
        assertEquals(PolicyDecision.ALLOW to PolicyReason.RECOMMENDED_SAFE, verdict(id = "aqz-KE-bpKQ"))
        assertFalse(policy.canShowRelatedVideos())
        assertTrue(app.modeManager.enterParentMode("2468"))
        // In parent mode everything is allowed, even a blocked video on a blocked channel.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.PARENT_MODE_BYPASS, verdict(id = "no", channel = "bad"))
        assertTrue(policy.canShowRelatedVideos() && policy.canSearch())
    }

    @Test fun classifierMatchesWholeWordsAndNeedsAKidSignal() {
        val c = ContentSafetyClassifier
        // A combat term in the title blocks the preview.
        assertFalse(c.previewAllowed(AgeGroup.AGE_6_8, "مصارعة الأبطال", null))
        assertFalse("prefix و + normalized ة", c.previewAllowed(AgeGroup.AGE_6_8, "قصة والمصارعه", null))
        assertTrue("no match inside a longer word", c.previewAllowed(AgeGroup.AGE_6_8, "skills for kids", null))
        // The word that did not match inside skills blocks when it stands on its own.
        assertFalse(c.previewAllowed(AgeGroup.AGE_6_8, "how to kill time", null))
        assertFalse(c.isQueryAllowed(AgeGroup.AGE_6_8, "ألعاب حرب"))
        assertTrue(c.isQueryAllowed(AgeGroup.AGE_6_8, "أناشيد"))
        // Wraps classify with a fixed channel name, no tags, age limit 0 and made-for-kids
        // unknown, and returns only the allowed flag.
        fun classify(level: AgeGroup, title: String, desc: String? = null, age: Int = 0, mfk: Boolean? = null, require: Boolean = false) =
            c.classify(level, title, "قناة", emptyList(), desc, age, mfk, requireMadeForKids = require).allowed
        assertTrue(classify(AgeGroup.AGE_3_5, "أناشيد للصغار"))
        // A title with no kid signal fails for ages 6 to 8 but passes for 9 to 12.
        assertFalse(classify(AgeGroup.AGE_6_8, "وثائقي الفضاء"))
        assertTrue(classify(AgeGroup.AGE_9_12, "وثائقي الفضاء"))
        assertTrue("made for kids is a kid signal", classify(AgeGroup.AGE_6_8, "الشمس", mfk = true))
        // An age limit of 18 blocks even a cartoon title.
        assertFalse(classify(AgeGroup.AGE_6_8, "كرتون", age = 18))
        assertFalse(classify(AgeGroup.AGE_6_8, "كرتون", mfk = false, require = true))
        // When made-for-kids is required, an unknown value passes and only an explicit false
        // blocks.
        assertTrue(classify(AgeGroup.AGE_6_8, "كرتون", mfk = null, require = true))
        // A term in the description can block even when the title passes.
        assertFalse(classify(AgeGroup.AGE_6_8, "كرتون", desc = "فيه خمر"))
        assertTrue("combat terms in the description do not block", classify(AgeGroup.AGE_6_8, "كرتون", desc = "مصارعة"))
    }

    @Test fun recommendationScoresAndGroupsAllowedVideos() {
        val profile = child(ChildProfile(name = "س", birthYear = 2019, interests = listOf("قصص", "علوم"), allowedChannels = listOf("fav")))
        val videos = listOf(
            VideoSummary("a", "قصص الأنبياء", channelId = "x"), VideoSummary("b", "قصص علوم", channelId = "fav"),
            VideoSummary("c", "سورة الفاتحة للأطفال"), VideoSummary("d", "لعبة"), VideoSummary("e", "قصص", durationSeconds = 99_999)
        )
        val scored = app.recommendationEngine.filterAndScoreCandidates(videos, profile,
            likedVideoIds = setOf("d"), dislikedVideoIds = setOf("c"), watchedVideoIds = setOf("a"), favoriteVideoIds = setOf("d"))
        // Scores fall from b (allowed channel, both interests in the title) to d (liked and
        // favourite) to a (on topic but already watched). c is dropped as disliked, and e differs
        // from an on-topic pass only in its 99 999 s duration.
        assertEquals(listOf("b" to 220, "d" to 190, "a" to 105), scored.map { it.video.id to it.score })
        // b matches both interests, and the topic reported here is قصص, the first of the two.
        assertEquals("قصص", scored.first().matchedTopic)
        // c is scored again without the disliked set, so it comes back and can fill its own
        // section.
        val sections = app.recommendationEngine.buildHomeSections(scored + app.recommendationEngine.filterAndScoreCandidates(listOf(videos[2]), profile), profile)
        assertEquals(listOf("مقاطع تناسبك", "جديد من قنواتك", "قصص وحكايات", "القرآن الكريم", "لأنك تحب قصص"), sections.keys.toList())
        assertEquals(listOf("b"), sections.getValue("جديد من قنواتك").map { it.id })
        assertEquals(listOf("c"), sections.getValue("القرآن الكريم").map { it.id })
    }

    @Test fun watchTimeSummaryFollowsTheDailyLimit() {
        val profile = child(ChildProfile(name = "س", birthYear = 2019, dailyWatchLimitMinutes = 2))
        val wt = app.watchTimeManager
        // 61 s against a 2-minute limit counts as 1 whole minute used and 1 left, with the limit
        // not reached.
        wt.addPlayedSeconds(profile, 61)
        assertEquals(WatchTimeSummary(2, 1, 1, false), wt.summary.value)
        assertTrue(wt.canStartNewVideo())
        wt.addPlayedSeconds(profile, 59)
        // Another 59 s makes 120 s: 2 minutes used, none left and the limit reached, so no new
        // video may start.
        assertEquals(WatchTimeSummary(2, 2, 0, true), wt.summary.value)
        assertFalse(wt.canStartNewVideo())
        wt.refreshUsage(profile.copy(dailyWatchLimitMinutes = 0))
        // A limit of 0 means no limit. The summary shows -1 as the limit and 9999 remaining, while
        // the used minutes stay at 2.
        assertEquals(WatchTimeSummary(-1, 2, 9999, false), wt.summary.value)
        wt.resetTodayUsage(profile)
        // resetTodayUsage clears today's seconds for that child.
        assertEquals(0L, wt.usedSecondsToday(profile.id))
    }

    @Test fun appLogFeedsTheExportedLog() {
        AppLog.w("PolicyTest", "marker-line", IllegalStateException("boom"))
        val text = LogExporter.collect()
        // Entries take the form level/tag: message, followed by the exception's class and message.
        assertTrue(text.contains("W/PolicyTest: marker-line"))
        assertTrue(text.contains("IllegalStateException: boom"))
        repeat(400) { AppLog.d("Filler", "x".repeat(400)) }
        // 400 lines of 400 characters add up to over 160 000 characters, so the export is cut to
        // exactly 120 000.
        assertEquals(120_000, LogExporter.collect().length)
        // After the cut, the newest line is still at the end of the dump.
        assertTrue(AppLog.dump().endsWith("x".repeat(400)))
    }
}
