/*
 * Exercises the child-facing screens through MainActivity: search and its filters, the player's
 * actions, blocking by policy before and at play time, channel paging, the offline library,
 * switching child, the daily limit and the night theme. Each test starts from onboarded(). It then
 * mixes clicks on Arabic labels with direct view-model calls inside runOnIdle and with changes
 * made through modeManager. Results are read from the view model, the player and the database,
 * each behind a wait because they arrive asynchronously.
 */
package com.obbetra.hisnkids.ui

import android.graphics.Color
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.RequestStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The child's screens as a child uses them. */
class ChildScreensTest : AppUiTest() {

    @Test fun searchShowsFilteredResultsAndBlockedQueriesShowNone() {
        val child = onboarded()
        clickIcon("بحث")
        compose.onNodeWithTag("searchField").performTextInput("فضاء")
        clickIcon("ابحث")
        waitForText("فضاء للأطفال: رحلة إلى الكواكب")
        // No id starting with the mIx prefix may survive the filters in these results.
        assertTrue(vm.searchResults.value.none { it.id.startsWith("mIx") })
        screenshot("search")

        // Calling search on the view model inside runOnIdle repeats a query without typing. While
        // requireMadeForKids is off, mIx00000006 is among the results.
        compose.runOnIdle { vm.search("تعليم الرسم") }
        waitUntil("drawing results") { !vm.isSearching.value && vm.searchResults.value.any { it.id == "mIx00000006" } }
        runBlocking { app.modeManager.updateParentSettings { it.copy(requireMadeForKids = true) } }
        compose.runOnIdle { vm.search("تعليم الرسم") }
        // Requiring non-empty results that lack mIx00000006 shows the new setting drops that one
        // video, rather than the search returning nothing.
        waitUntil("not made for kids dropped") { !vm.isSearching.value && vm.searchResults.value.isNotEmpty() && vm.searchResults.value.none { it.id == "mIx00000006" } }

        // performTextInput adds to the text already in the field, so this search sends the earlier
        // query plus another word, and no results are expected.
        compose.onNodeWithTag("searchField").performTextInput(" مصارعة")
        clickIcon("ابحث")
        waitForText("لا توجد نتائج مناسبة")
        assertTrue(vm.searchResults.value.isEmpty())

        // Turning search off on the profile removes the search button from the child's screen.
        runBlocking { app.modeManager.saveChildProfile(child.copy(searchEnabled = false)) }
        waitUntil("search button hidden") { compose.onAllNodesWithContentDescription("بحث").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun videoPlaysRecordsHistoryAndTakesTheChildsActions() {
        val child = onboarded()
        waitForFeed()
        val video = vm.homeVideos.value.first()
        click(video.title)
        // Starting playback gets 40 seconds before the wait fails.
        waitUntil("playing", 40_000) { player.playbackState.value.isPlaying }
        screenshot("player")
        runBlocking {
            val db = app.database
            // Conditions are plain lambdas, so DAO calls are wrapped in runBlocking. The history
            // must equal exactly this one video id.
            waitUntil("history") { runBlocking { db.watchHistoryDao().getWatchedVideoIds(child.id) } == listOf(video.id) }
            clickIcon("أضف إلى المفضلة")
            waitUntil("favourite") { runBlocking { db.favoriteVideoDao().isFavorite(child.id, video.id) } }
            // After a favourite is added, the icon's description switches to the remove label, and
            // that label is clicked next.
            waitUntil("favourite icon") { compose.onAllNodesWithContentDescription("إزالة من المفضلة").fetchSemanticsNodes().isNotEmpty() }
            clickIcon("إزالة من المفضلة")
            waitUntil("favourite removed") { !runBlocking { db.favoriteVideoDao().isFavorite(child.id, video.id) } }
            clickIcon("أعجبني")
            waitUntil("like") { runBlocking { db.videoDecisionDao().getDecision(video.id, child.id) }?.decision == DecisionType.LIKE }
            click("اسأل ولي الأمر")
            // Asking a parent stores a review request for this video with status PENDING.
            waitUntil("request") { runBlocking { app.modeManager.allReviewRequests.first() }.any { it.videoId == video.id && it.status == RequestStatus.PENDING } }
        }
        // At least two seconds of playback must be counted against today's watch time.
        waitUntil("watch time counted", 10_000) { app.watchTimeManager.usedSecondsToday(child.id) >= 2 }
        clickIcon("رجوع")
        waitUntil("back home") { vm.currentScreen.value == CurrentScreen.ChildMain }
    }

    @Test fun policyBlocksAVideoBeforeItsStreamIsResolved() {
        val child = onboarded()
        runBlocking { app.modeManager.saveChildProfile(child.copy(blockedVideos = listOf("uLoOm000001"))) }
        // Waits for the active profile to carry the blocked list before the video is selected.
        waitUntil("profile saved") { app.modeManager.activeProfile.value?.blockedVideos == listOf("uLoOm000001") }
        compose.runOnIdle { vm.selectVideo(com.obbetra.hisnkids.extractor.model.VideoSummary("uLoOm000001", "تجارب علمية للأطفال: بركان في البيت")) }
        waitForText("هذا الفيديو محظور")
        // The block message appears while selectedStreamDetails stays null, so the stream was not
        // resolved.
        assertEquals(null, vm.selectedStreamDetails.value)
        compose.runOnIdle { vm.selectVideo(com.obbetra.hisnkids.extractor.model.VideoSummary("mIx00000007", "قصة الأسد والفأر للأطفال")) }
        // For mIx00000007 the screen reports the clip as unavailable instead, with up to 60
        // seconds allowed.
        waitForText("هذا المقطع غير متاح", 60_000)
    }

    @Test fun shortIsBlockedAtPlayTimeAndParentModeAllowsOrBlocksFromThePlayer() {
        val child = onboarded()
        compose.runOnIdle { vm.selectVideo(com.obbetra.hisnkids.extractor.model.VideoSummary("mIx00000003", "تحدي سريع للأطفال")) }
        // A short is refused once its stream is examined, and streamBlocked turns true.
        waitForText("هذا المقطع غير مناسب ولن يُعرض", 30_000)
        assertTrue(vm.streamBlocked.value)

        // Entering parent mode first makes the player show the parent tools for a video that
        // carries a channel link and name.
        compose.runOnIdle { assertTrue(vm.enterParentMode("2468")); vm.selectVideo(com.obbetra.hisnkids.extractor.model.VideoSummary(
            "uLoOm000004", "رياضيات للأطفال: الجمع بالتفاح", channelId = "https://www.youtube.com/channel/UCUloomSigharxxxxxxxxxxx", channelName = "علوم الصغار")) }
        waitForText("أدوات ولي الأمر")
        click("حظر المقطع")
        waitUntil("video blocked") { app.modeManager.activeProfile.value!!.blockedVideos == listOf("uLoOm000004") }
        click("السماح بالمقطع")
        // Allowing the video must also take it out of blockedVideos.
        waitUntil("video allowed") { app.modeManager.activeProfile.value!!.let { it.allowedVideos == listOf("uLoOm000004") && it.blockedVideos.isEmpty() } }
        click("حظر القناة")
        // The channel block is read back from the profile stored in the database. The allow below
        // is read from the channel rules, which hold a single rule.
        waitUntil("channel blocked") { runBlocking { app.database.childProfileDao().getById(child.id) }!!.blockedChannels.size == 1 }
        click("السماح بالقناة")
        waitUntil("channel allowed") { runBlocking { app.modeManager.allChannelRules.first() }.single().status == com.obbetra.hisnkids.kids.model.ChannelStatus.ALLOWED }
    }

    @Test fun channelPagesToTheEnd() {
        onboarded()
        compose.runOnIdle { vm.openChannel("https://www.youtube.com/channel/UCAnasheedRawdaxxxxxxxxx", "أناشيد الروضة") }
        // The first page holds 5 videos. The loop below expects 10 and then 12, after which there
        // are no more pages.
        waitUntil("first page") { vm.channelVideos.value.size == 5 && !vm.isLoadingChannel.value }
        waitForText("أناشيد الروضة")
        for (expected in listOf(10, 12)) {
            // Scrolling to the last loaded card asks for the next page.
            compose.onNodeWithTag("channelVideos").performScrollToIndex(vm.channelVideos.value.size - 1)
            waitUntil("$expected videos") { vm.channelVideos.value.size == expected && !vm.isLoadingMoreChannel.value }
        }
        // All 12 loaded ids must be distinct.
        assertEquals(12, vm.channelVideos.value.map { it.id }.distinct().size)
        screenshot("channel")
        compose.onNodeWithTag("channelVideos").performScrollToIndex(0)
        click("أنشودة الحروف العربية")
        waitUntil("player") { vm.currentScreen.value is CurrentScreen.VideoPlayer }
        compose.runOnIdle { vm.closePlayer() }
        // Closing a player opened from a channel returns to that channel screen, not to the home
        // screen.
        assertTrue(vm.currentScreen.value is CurrentScreen.Channel)
    }

    @Test fun downloadedVideoIsInTheOfflineLibraryAndPlaysFromIt() {
        onboarded()
        waitForFeed()
        val video = vm.homeVideos.value.first()
        click(video.title)
        waitUntil("stream") { vm.selectedStreamDetails.value != null }
        click("حفظ للمشاهدة دون إنترنت")
        // The download gets 30 seconds to appear among the view model's offline videos.
        waitUntil("downloaded", 30_000) { vm.offlineVideos.value.any { it.videoId == video.id } }
        waitForText("حذف النسخة المحفوظة")
        // Pausing and closing the player leaves the child screen, where the saved-videos icon is
        // available.
        compose.runOnIdle { player.pause(); vm.closePlayer() }
        clickIcon("المقاطع المحفوظة")
        waitForText("المساحة المستخدمة")
        screenshot("offline")
        click(video.title)
        // Details with the Offline category are the ones built from the saved file.
        waitUntil("offline details") { vm.selectedStreamDetails.value?.category == "Offline" }
        waitUntil("playing offline", 40_000) { player.playbackState.value.isPlaying }
        compose.runOnIdle { player.pause(); vm.closePlayer() }
        // Closing a player opened from the library returns to the library.
        waitUntil("back in library") { vm.currentScreen.value == CurrentScreen.OfflineLibrary }
        clickIcon("حذف")
        // Deleting the only saved video leaves the library showing its empty message.
        waitForText("لا توجد مقاطع محفوظة بعد")
    }

    @Test fun switchingChildReloadsTheFeedForTheOtherAgeGroup() {
        val first = onboarded()
        // The later birth year puts the second child in another age group, so the feed reloaded
        // for them must differ from the one saved in before.
        val secondId = runBlocking { app.modeManager.saveChildProfile(ChildProfile(name = "يوسف", birthYear = 2022)) }
        waitForFeed()
        val before = vm.homeVideos.value
        // Clicking the active child's name opens the chooser of who is watching.
        click(first.name)
        waitForText("من يشاهد الآن؟")
        waitForText("يوسف")
        click("يوسف")
        waitUntil("switched") { app.modeManager.activeProfile.value?.id == secondId }
        waitUntil("reloaded", 60_000) { !vm.isLoadingHome.value && vm.homeVideos.value.isNotEmpty() && vm.homeVideos.value != before }
        // The chosen child is also stored as activeChildProfileId in the parent settings.
        assertEquals(secondId, runBlocking { app.database.parentSettingsDao().getSettings() }!!.activeChildProfileId)
    }

    @Test fun spentDailyLimitShowsTimeUpAndPausesThePlayer() {
        val child = onboarded()
        // A one-minute daily limit is set so a single addPlayedSeconds call can use it all up.
        runBlocking { app.modeManager.saveChildProfile(child.copy(dailyWatchLimitMinutes = 1)) }
        waitForFeed()
        click(vm.homeVideos.value.first().title)
        waitUntil("playing", 40_000) { player.playbackState.value.isPlaying }
        // Adding 60 played seconds spends the whole minute without waiting in real time.
        app.watchTimeManager.addPlayedSeconds(app.modeManager.activeProfile.value, 60)
        waitForText("انتهى وقت المشاهدة لليوم")
        waitUntil("paused") { !player.playbackState.value.isPlaying }
        screenshot("time-up")
        // From the time-up screen the parent PIN leads straight to the parent dashboard.
        click("رمز ولي الأمر")
        waitForText("دخول")
        screenshot("time-up-pin")
        compose.onNodeWithTag("parentPin").performTextInput("2468")
        click("دخول")
        waitUntil("dashboard") { vm.currentScreen.value == CurrentScreen.ParentDashboard }
    }

    @Test fun nightHoursDarkenTheThemeAndTheWarmFilterAndBrightnessCapApply() {
        onboarded()
        // System brightness starts at 255, the top of its range, before the cap is applied.
        Settings.System.putInt(compose.activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        runBlocking { app.modeManager.updateParentSettings { it.copy(eyeWarmFilterEnabled = false, nightModeEnabled = false) } }
        val day = pixel(screenshot("day"))
        // Night runs from the current hour to the next one, wrapping 23 to 0 through % 24, so
        // night mode is on when the activity is recreated.
        runBlocking { app.modeManager.updateParentSettings { it.copy(nightModeEnabled = true, nightStartHour = hour, nightEndHour = (hour + 1) % 24) } }
        // Recreating the activity lets the night theme be applied.
        compose.activity.recreate()
        val night = pixel(screenshot("night"))
        // The night pixel's luminance must be lower by more than 0.3 on the 0 to 1 scale.
        assertTrue("night is darker: $day vs $night", luminance(night) < luminance(day) - 0.3)
        runBlocking { app.modeManager.updateParentSettings { it.copy(eyeWarmFilterEnabled = true, eyeWarmFilterStrength = 0.3f, maxBrightnessPercent = 40) } }
        compose.waitForIdle()
        val warm = pixel(screenshot("night-warm"))
        // The warm filter must raise the sampled pixel's red channel by more than 20 out of 255.
        assertTrue("warm filter adds red: $night vs $warm", Color.red(warm) > Color.red(night) + 20)
        // The 40 percent cap appears as 0.4f in the window's screenBrightness attribute.
        waitUntil("brightness cap") { compose.activity.window.attributes.screenBrightness == 0.4f }
    }

    /**
     * Samples one pixel at the horizontal centre, 40 pixels above the bottom edge.
     */
    private fun pixel(bmp: android.graphics.Bitmap) = bmp.getPixel(bmp.width / 2, bmp.height - 40)
    /**
     * Weighted sum of the channels, with green weighted most; the weights add to 1, so dividing by
     * 255 maps white to 1.0.
     */
    private fun luminance(c: Int) = (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255
}
