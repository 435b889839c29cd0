/*
 * Drives every section of the parent dashboard through the UI and checks the effect in
 * modeManager, the database, the content policy and the watch-time manager. dashboard() onboards
 * when no child is active, enters parent mode with the onboarding PIN when needed, and opens a
 * tab. tab() records which section is open, so section() and scrollClick() scroll inside that
 * section's list. Several tests leave parent mode between sections to see how the child side
 * reacts.
 */
package com.obbetra.hisnkids.ui

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performScrollTo
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.ui.screens.ParentSection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Every section of the parent dashboard, used as a parent uses it. */
class ParentDashboardTest : AppUiTest() {
    /**
     * Both are getters, so each read sees the current active profile; profile throws if none is
     * active.
     */
    private val manager get() = app.modeManager
    private val profile get() = manager.activeProfile.value!!

    private fun dashboard(section: ParentSection): ChildProfile {
        // Reuses the active child when there is one, and otherwise onboards a new one.
        val child = manager.activeProfile.value ?: onboarded()
        // The PIN is only entered when the dashboard is not already the current screen.
        if (vm.currentScreen.value != CurrentScreen.ParentDashboard) compose.runOnIdle { assertTrue(vm.enterParentMode("2468")) }
        waitForText("لوحة ولي الأمر")
        tab(section)
        return child
    }

    /** Opens a section's tab, scrolling the tab row to it first. */
    private fun tab(section: ParentSection) {
        // The tab row can scroll, so performScrollTo brings the title into view before the click.
        compose.onNodeWithText(section.titleArabic).performScrollTo().performClick()
        // open has to follow the clicked tab, because section() looks up the list tagged with that
        // section's name.
        open = section
    }

    private var open = ParentSection.CHILDREN
    private fun section() = compose.onNodeWithTag("section_${open.name}")

    /**
     * Scrolls the open section's list to a node containing the text, then clicks that text.
     */
    private fun scrollClick(text: String) { section().performScrollToNode(hasText(text, substring = true)); click(text) }

    @Test fun childrenAreAddedEditedSelectedAndDeleted() {
        val first = dashboard(ParentSection.CHILDREN)
        click("إضافة طفل")
        compose.onNodeWithTag("childName").performTextInput("علي")
        // The birth-year field is cleared before typing, so the new year does not join its
        // existing text.
        compose.onNodeWithTag("childBirthYear").performTextClearance()
        compose.onNodeWithTag("childBirthYear").performTextInput("2015")
        click("حفظ")
        // Saving a new child also makes it the active profile.
        waitUntil("added and active") { manager.activeProfile.value?.name == "علي" }
        assertEquals(com.obbetra.hisnkids.kids.model.AgeGroup.AGE_9_12, profile.ageGroup)
        // For birth year 2015 the card shows age 11, and the profile falls in AGE_9_12.
        waitForText("العمر: 11")
        screenshot("dashboard-children")

        // Clicking the age line opens the same form to edit the child.
        click("العمر: 11")
        compose.onNodeWithTag("childName").performTextReplacement("علي أحمد")
        click("حفظ")
        waitUntil("edited") { manager.activeProfile.value?.name == "علي أحمد" }

        click("تحديد")
        // The selection button makes the first child active again.
        waitUntil("first selected") { manager.activeProfile.value?.id == first.id }
        // Index 1 is the second child's delete button; afterwards only the first child's name must
        // remain.
        compose.onAllNodesWithContentDescription("حذف")[1].performClick()
        waitUntil("deleted") { runBlocking { manager.allProfiles.first() }.map { it.name } == listOf("سارة") }
        // Once one child is left, no delete icons are shown.
        waitUntil("the last child cannot be deleted") { compose.onAllNodesWithContentDescription("حذف").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun searchAndContentRulesChangeTheActiveChild() {
        dashboard(ParentSection.SEARCH)
        compose.onNodeWithTag("searchEnabled").performClick()
        waitUntil("search off") { !profile.searchEnabled }
        click("القنوات المسموحة فقط")
        waitUntil("mode") { profile.searchMode == com.obbetra.hisnkids.kids.model.SearchMode.ALLOWED_CHANNELS_ONLY }

        tab(ParentSection.CONTENT)
        compose.onNodeWithTag("blockedKeyword").performTextInput("فضاء")
        click("إضافة")
        waitUntil("keyword") { profile.blockedKeywords == listOf("فضاء") }
        val title = "فضاء للأطفال: رحلة إلى الكواكب"
        // In parent mode the policy lets the titled video through with PARENT_MODE_BYPASS, so the
        // keyword's effect only shows after leaving.
        assertEquals(PolicyReason.PARENT_MODE_BYPASS, app.contentPolicy.evaluateVideo("uLoOm000002", null, title = title).reason)
        compose.runOnIdle { vm.exitParentMode() }
        val verdict = app.contentPolicy.evaluateVideo("uLoOm000002", null, title = title)
        // Outside parent mode the same title is blocked with reason TOPIC_BLOCKED, because it
        // contains the new keyword.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, verdict.decision to verdict.reason)
        waitUntil("search button hidden") { compose.onAllNodesWithContentDescription("بحث").fetchSemanticsNodes().isEmpty() }

        dashboard(ParentSection.CONTENT)
        // Controls lower in the section are scrolled into view inside its list before they are
        // clicked.
        section().performScrollToNode(hasTestTag("maxDuration_plus"))
        compose.onNodeWithTag("maxDuration_plus").performClick()
        // One press of plus must leave the maximum video duration at 65 minutes.
        waitUntil("duration") { profile.maximumVideoDurationMinutes == 65 }
        section().performScrollToNode(hasTestTag("allowShorts"))
        compose.onNodeWithTag("allowShorts").performClick()
        waitUntil("shorts") { profile.allowShorts }
        section().performScrollToNode(hasContentDescription("إزالة فضاء"))
        // Clicks the first node with this description to remove the keyword.
        compose.onAllNodesWithContentDescription("إزالة فضاء")[0].performClick()
        waitUntil("keyword removed") { profile.blockedKeywords.isEmpty() }
    }

    @Test fun channelRulesAndTheDailyLimit() {
        dashboard(ParentSection.CHANNELS)
        // A bare channel ID is stored as the channel link the videos carry, so the child is refused its videos.
        val channel = "https://www.youtube.com/channel/UCAlamAlSigharxxxxxxxxxx"
        compose.onNodeWithTag("channelId").performTextInput("UCAlamAlSigharxxxxxxxxxx")
        click("حظر")
        waitUntil("blocked") { profile.blockedChannels == listOf(channel) }
        compose.runOnIdle { vm.exitParentMode() }
        // The video is looked up through a search so that it carries its channel link, then
        // selected in child mode where the channel block applies.
        val video = runBlocking { app.videoRepository.search("الأرنب والسلحفاة").getOrThrow() }.first { it.id == "sIgHr000002" }
        compose.runOnIdle { vm.selectVideo(video) }
        waitForText("هذه القناة محظورة")
        dashboard(ParentSection.CHANNELS)
        waitForText(channel)
        click("مسموحة")
        // Allowing the channel moves it from the blocked list to the allowed list, and leaves one
        // channel rule with ALLOWED.
        waitUntil("allowed") { profile.allowedChannels == listOf(channel) && profile.blockedChannels.isEmpty() }
        assertEquals(ChannelStatus.ALLOWED, runBlocking { manager.allChannelRules.first() }.single().status)

        tab(ParentSection.WATCH_TIME)
        compose.onNodeWithTag("dailyLimit_plus").performClick()
        // One plus step must raise the limit to 75 minutes, both on the profile and in the
        // watch-time summary.
        waitUntil("limit") { profile.dailyWatchLimitMinutes == 75 && app.watchTimeManager.summary.value.dailyLimitMinutes == 75 }
        // 600 played seconds show as 10 minutes watched today.
        app.watchTimeManager.addPlayedSeconds(profile, 600)
        waitForText("شاهد اليوم: 10 دقيقة")
        click("تصفير وقت اليوم")
        waitForText("شاهد اليوم: 0 دقيقة")
        // Resetting today's time brings the count back to 0 seconds.
        assertEquals(0L, app.watchTimeManager.usedSecondsToday(profile.id))
        compose.runOnIdle { vm.exitParentMode() }
        // The child's home then shows the 75-minute limit.
        waitForText("75 د")
    }

    @Test fun historyAndRequestsShowTheStoredDataAndDecide() {
        val child = onboarded()
        runBlocking {
            manager.recordWatchHistory(WatchHistoryEntry(childProfileId = child.id, videoId = "uLoOm000003", videoTitle = "وثائقي للأطفال: حياة النحل"))
            val now = System.currentTimeMillis()
            // Requests are stored directly with requestedAt one millisecond apart, so request d
            // has the latest time.
            listOf("a" to "chA", "b" to "chB", "c" to "chC", "d" to "chD").forEachIndexed { i, (v, c) ->
                manager.submitReviewRequest(ChildReviewRequest(childProfileId = child.id, childName = child.name, videoId = v, videoTitle = "طلب $v",
                    channelId = c, channelName = "قناة $c", requestedAt = now + i))
            }
        }
        dashboard(ParentSection.HISTORY)
        waitForText("وثائقي للأطفال: حياة النحل")
        tab(ParentSection.REQUESTS)
        waitForText("طلب a")
        screenshot("dashboard-requests")
        // Newest first: d, c, b, a. Each decided request loses its buttons.
        listOf("السماح بالمقطع" to "d", "السماح بالقناة" to "c", "رفض" to "b", "حظر القناة" to "a").forEachIndexed { i, (button, request) ->
            section().performScrollToNode(hasText(button))
            // The matching button is scrolled into view first. Index 0 takes the first match,
            // which belongs to the newest request still pending.
            compose.onAllNodesWithText(button)[0].performClick()
            waitUntil(request) { status(request) != RequestStatus.PENDING }
            // Each pending request shows a reject button, so after decision i + 1 of the four, 3 -
            // i remain.
            waitUntil("$request without its buttons") { compose.onAllNodesWithText("رفض").fetchSemanticsNodes().size == 3 - i }
        }
        assertEquals(listOf(RequestStatus.APPROVED_VIDEO, RequestStatus.APPROVED_CHANNEL, RequestStatus.REJECTED, RequestStatus.BLOCKED_CHANNEL),
            listOf("d", "c", "b", "a").map(::status))
        // Approving a video or a channel and blocking a channel each fill exactly one list. The
        // rejected request b adds to none of them.
        waitUntil("lists") { profile.allowedVideos == listOf("d") && profile.allowedChannels == listOf("chC") && profile.blockedChannels == listOf("chA") }
    }

    private fun status(videoId: String) = runBlocking { manager.allReviewRequests.first() }.first { it.videoId == videoId }.status

    @Test fun settingsPinLogAndDeveloperTools() {
        dashboard(ParentSection.SETTINGS)
        // A lambda, so each call reads the latest parent settings.
        val settings = { manager.parentSettings.value }
        compose.onNodeWithTag("eyeWarmFilter").performClick()
        waitUntil("filter off") { !settings().eyeWarmFilterEnabled }
        compose.onNodeWithTag("brightness_plus").performClick()
        // One press of plus on brightness leaves it at 60, and one press of minus on the night
        // start leaves it at 18.
        waitUntil("brightness") { settings().maxBrightnessPercent == 60 }
        compose.onNodeWithTag("nightStart_minus").performClick()
        waitUntil("night start") { settings().nightStartHour == 18 }
        section().performScrollToNode(hasTestTag("requireMadeForKids"))
        compose.onNodeWithTag("requireMadeForKids").performClick()
        waitUntil("made for kids") { settings().requireMadeForKids }
        // The change must also be saved in the settings row in the database.
        assertTrue(runBlocking { app.database.parentSettingsDao().getSettings()!!.requireMadeForKids })
        screenshot("dashboard-settings")

        scrollClick("تغيير رمز ولي الأمر")
        compose.onNodeWithTag("newPin").performTextInput("1357")
        compose.onNodeWithTag("newPinAgain").performTextInput("1357")
        click("حفظ")
        // The PIN form has closed once no node with the new-PIN text remains.
        waitUntil("pin changed") { compose.onAllNodesWithText("رمز جديد").fetchSemanticsNodes().isEmpty() }
        // After the change the old PIN is refused, and the failure is stored in failedPinAttempts.
        compose.runOnIdle { vm.exitParentMode(); assertFalse(vm.enterParentMode("2468")) }
        waitUntil("attempt stored") { settings().failedPinAttempts == 1 }
        compose.runOnIdle { assertTrue(vm.enterParentMode("1357")) }

        // The settings tab is opened again after parent mode is re-entered.
        tab(ParentSection.SETTINGS)
        scrollClick("مشاركة السجل")
        // Robolectric's shadow records the started activity. Sharing the log must start a chooser
        // that wraps an intent whose text contains HisnApp.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("HisnApp"))

        scrollClick("أدوات المطور")
        // The developer tools button in settings moves the view model to the DeveloperTools
        // screen.
        waitUntil("developer tools") { vm.currentScreen.value == CurrentScreen.DeveloperTools }
    }
}
