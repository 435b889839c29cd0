/*
 * Walks the developer tools screen from parent mode. It extracts a video's data, starts the
 * player, then pauses and seeks through the slider. It cycles through the audio processing modes,
 * sets a simulated delay and returns to child mode. The screen scrolls, so each button is scrolled
 * into view before it is clicked.
 */
package com.obbetra.hisnkids.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.obbetra.hisnkids.TestSupport
import com.obbetra.hisnkids.audio.AudioProcessingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The developer tools reached from the parent dashboard. */
class DeveloperToolsTest : AppUiTest() {
    /**
     * Finds the button by substring text, scrolls it into view, then clicks it.
     */
    private fun press(label: String) = text(label).performScrollTo().performClick()

    @Test fun extractPlayControlAudioModesDelayAndModeToggle() {
        onboarded()
        // Parent mode must be entered first, and then the screen is opened directly through
        // navigateTo.
        compose.runOnIdle { assertTrue(vm.enterParentMode("2468")); vm.navigateTo(CurrentScreen.DeveloperTools) }
        press("استخراج بيانات الفيديو")
        waitForText("Big Buck Bunny", 30_000)
        // The extracted video's child-safety decision is shown as ALLOW.
        waitForText("قرار أمان الأطفال: ALLOW")
        press("مشغل الفيديو جاهز")
        // Nothing on this screen draws frames while the player starts, and only frames move the main clock in
        // waitUntil: the player's loop needs that clock, so this wait keeps it in step with the wall clock.
        TestSupport.waitFor(40_000, "playing") { player.playbackState.value.isPlaying }
        // The processor's sample rate shown on screen must read 16000 Hz.
        waitForText("معدل العينات: 16000 Hz")
        screenshot("developer-tools")

        // Pause and Play are matched on their exact content description, unlike the substring text
        // matching used by press.
        compose.onNode(hasContentDescriptionExactly("Pause")).performScrollTo().performClick()
        waitUntil("paused") { !player.playbackState.value.isPlaying }
        // The node with ProgressBarRangeInfo is the seek bar. Setting it to 0.5 must land the
        // position between 2.5 and 3.5 seconds.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitUntil("seeked") { player.exoPlayer.currentPosition in 2_500L..3_500L }

        // Each button must change both the controller's active mode and the processor's mode, and
        // the player's state must report the same mode. ORIGINAL is pressed last.
        for ((label, mode) in listOf("Gain 2.5x" to AudioProcessingMode.TEST_GAIN, "Mute 0.0x" to AudioProcessingMode.MUTE,
                "Ducking" to AudioProcessingMode.REDUCE_MUSIC, "Cut HF/LF" to AudioProcessingMode.VOICE_ONLY, "1.0x" to AudioProcessingMode.ORIGINAL)) {
            press(label)
            waitUntil("$mode") { app.audioController.activeMode.value == mode && player.audioProcessor.mode == mode }
            assertEquals(mode, player.playbackState.value.audioMode)
        }
        // The 25ms button sets the simulated delay. After Play the screen shows that the delay is
        // on.
        press("25ms")
        waitUntil("delay") { player.playbackState.value.simulatedDelayMs == 25L }
        compose.onNode(hasContentDescriptionExactly("Play")).performScrollTo().performClick()
        waitForText("تأخير مصطنع مفعّل: 25 ms")

        press("عودة للأطفال")
        // Leaving the tools returns the app to child mode.
        waitUntil("child mode") { app.modeManager.isChildMode }
    }

    /**
     * Matches nodes whose content description list is exactly this one value.
     */
    private fun hasContentDescriptionExactly(value: String) =
        SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(value))
}
