/*
 * Base class for the app's Compose UI tests. It launches MainActivity through a compose rule on a
 * fixed 400x800dp screen with native graphics, so screenshots hold real pixels. Subclasses reach
 * the app, and the activity's private view model and player through reflection. They use the
 * helpers here to onboard, wait, find text, click, scroll and capture screenshots. The platform is
 * prepared in the initializer, before the rule starts the activity, and the app singletons are
 * reset after each test.
 */
package com.obbetra.hisnkids.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.drawToBitmap
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.MainActivity
import com.obbetra.hisnkids.PacedShadowAudioTrack
import com.obbetra.hisnkids.TestSupport
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.playback.HisnPlayer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** MainActivity as the app starts it, with the platform stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp", shadows = [PacedShadowAudioTrack::class])
abstract class AppUiTest {
    /**
     * Runs in the constructor, which JUnit calls before any rule starts, so the platform is ready
     * before the activity is created.
     */
    init { TestSupport.platform() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = TestSupport.resetAppSingletons()

    val app: HisnApp get() = compose.activity.application as HisnApp
    /**
     * vm and player read MainActivity's private fields through reflection on every access, so they
     * follow a recreated activity.
     */
    val vm: MainViewModel get() = field("mainViewModel")
    val player: HisnPlayer get() = field("player")

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(compose.activity) as T

    /** What onboarding stores, without typing it; the screen then switches to the child home. */
    fun onboarded(name: String = "سارة", birthYear: Int = 2019): ChildProfile {
        // Stores the PIN that the other tests later use to enter parent mode.
        runBlocking { app.modeManager.completeOnboarding("2468", ChildProfile(name = name, birthYear = birthYear)) }
        waitUntil("child home") { vm.currentScreen.value == CurrentScreen.ChildMain }
        // The !! fails the test if onboarding left no active profile.
        return app.modeManager.activeProfile.value!!
    }

    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        try {
            // A timeout, or any error thrown by condition, is rethrown as an AssertionError that
            // names what was awaited, with the original error kept as the cause.
            compose.waitUntil(timeoutMs) { condition() }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    /**
     * Uses substring matching, so any node whose text contains the given text satisfies the wait.
     */
    fun waitForText(text: String, timeoutMs: Long = 20_000) =
        waitUntil("text '$text'", timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun text(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)
    fun click(text: String) = text(text).performClick()
    fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Scrolls the list tagged [tag] to the card titled [title]. */
    fun scrollTo(tag: String, title: String) = compose.onNodeWithTag(tag).performScrollToNode(hasText(title, substring = true))

    /**
     * Loading the feed gets 60 seconds. It counts as ready only when the list is non-empty and
     * home loading has finished.
     */
    fun waitForFeed() = waitUntil("home feed", 60_000) { vm.homeVideos.value.isNotEmpty() && !vm.isLoadingHome.value }

    /** A real screenshot of the window in target/screenshots. */
    fun screenshot(name: String): Bitmap {
        // Waits for idle so pending recompositions are drawn before the window is captured.
        compose.waitForIdle()
        val bmp = compose.activity.window.decorView.drawToBitmap()
        val out = File("target/screenshots").apply { mkdirs() }
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A showing dialog has its own window, which the main capture leaves out, so it is saved
        // as a second file named with a -dialog suffix.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.drawToBitmap()?.let { dialog ->
            File(out, "$name-dialog.png").outputStream().use { dialog.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Only the main window's bitmap is returned; the dialog image goes to disk alone.
        return bmp
    }
}
