/*
 * Exercises the parent PIN gate through the UI. A wrong PIN is refused and the child screen stays.
 * 2468 opens the parent dashboard in parent mode. After five wrong entries the gate locks, so even
 * 2468 is refused.
 */
package com.obbetra.hisnkids.ui

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parent PIN gate of the child home. */
class ParentGateTest : AppUiTest() {
    private fun enter(pin: String) {
        compose.onNodeWithTag("parentPin").performTextInput(pin)
        click("دخول")
    }

    @Test fun rightPinOpensTheDashboardWrongPinsAreRefusedAndLockOut() {
        onboarded()
        clickIcon("قفل الوالدين")
        waitForText("دخول")
        enter("1111")
        waitForText("الرمز غير صحيح")
        assertTrue(vm.currentScreen.value == CurrentScreen.ChildMain)
        enter("2468")
        waitUntil("dashboard") { vm.currentScreen.value == CurrentScreen.ParentDashboard }
        waitForText("لوحة ولي الأمر")
        assertTrue(app.modeManager.isParentMode)
        compose.runOnIdle { vm.exitParentMode() }

        clickIcon("قفل الوالدين")
        repeat(5) { i ->
            enter("0000")
            // Waiting for the count i + 1 requires the counter to be back at zero after the
            // successful entry above. Each wait also keeps the next entry from racing the last
            // one.
            waitUntil("attempt ${i + 1}") { app.modeManager.parentSettings.value.failedPinAttempts == i + 1 }
        }
        waitForText("محاولات كثيرة خاطئة")
        screenshot("pin-locked")
        assertTrue(!vm.enterParentMode("2468") && vm.currentScreen.value == CurrentScreen.ChildMain)
    }
}
