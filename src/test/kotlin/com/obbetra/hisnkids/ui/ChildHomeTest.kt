/*
 * Covers a first start: onboarding through the real form, the filtered home feed and loading more
 * of it when scrolled to the end. It also checks the fixed fallback feed used when the platform
 * address cannot be reached.
 */
package com.obbetra.hisnkids.ui

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.kids.model.AgeGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Onboarding, the home feed with its infinite scroll, and a second start. */
class ChildHomeTest : AppUiTest() {
    @Test fun onboardingOpensTheFilteredHomeFeed() {
        // A fresh install: HisnApp built the repository and the DTLN engine from the asset models.
        assertTrue(app.videoRepository is NewPipeVideoPlatformRepository)
        // processHop only succeeds once the engine has loaded, so runCatching turns a call on two
        // 128-sample arrays into a readiness check.
        waitUntil("DTLN loaded from assets") { runCatching { app.dtlnEngine.processHop(FloatArray(128), FloatArray(128)) }.isSuccess }
        waitForText("مرحباً بك في حِصْن")
        screenshot("onboarding")
        compose.onNodeWithTag("onboardingPin").performTextInput("2468")
        compose.onNodeWithTag("onboardingPinAgain").performTextInput("2468")
        compose.onNodeWithTag("onboardingName").performTextInput("سارة")
        click("ابدأ")
        waitUntil("child home") { vm.currentScreen.value == CurrentScreen.ChildMain }
        val child = app.modeManager.activeProfile.value!!
        assertEquals("سارة", child.name)
        // The form sets no birth year here, yet the stored profile lands in AGE_6_8.
        assertEquals(AgeGroup.AGE_6_8, child.ageGroup)
        assertTrue(runBlocking { app.database.parentSettingsDao().getSettings()!!.parentPinEnabled })

        waitForFeed()
        val feed = vm.homeVideos.value
        val ids = feed.map { it.id }
        // Comparing the ids with their distinct() list asserts that no video appears twice.
        assertEquals(ids.distinct(), ids)
        assertTrue(feed.size >= 6)
        // blocked topics, the short, the live stream, the age-restricted and the unavailable video never show
        listOf("mIx00000001", "mIx00000002", "mIx00000003", "mIx00000004", "mIx00000005", "mIx00000007", "mIx00000008")
            .forEach { assertFalse(it, it in ids) }
        waitForText(feed.first().title)
        screenshot("home")

        val before = feed.size
        // Scrolling to the last card triggers the next page. The videos after the first page must
        // repeat none of its ids.
        compose.onNodeWithTag("homeFeed").performScrollToIndex(before - 1)
        waitUntil("more videos", 60_000) { vm.homeVideos.value.size > before && !vm.isLoadingMore.value }
        assertTrue(vm.homeVideos.value.drop(before).none { it.id in ids })
    }

    @Test fun fallbackSeedsWhenThePlatformGivesNothing() {
        val url = System.getProperty("hisn.platform.url")
        // The platform property is pointed at a local port for this test only, and finally puts
        // the saved value back for later tests.
        System.setProperty("hisn.platform.url", "http://127.0.0.1:9")
        try {
            onboarded()
            waitForFeed()
            // With no platform answers, the feed has exactly eight videos, with a known id first.
            assertEquals("SMDEeb5qhBc", vm.homeVideos.value.first().id)
            assertEquals(8, vm.homeVideos.value.size)
        } finally {
            System.setProperty("hisn.platform.url", url)
        }
    }
}
