/*
 * Saves the new parent PIN through the manager and hides the dialog only once that suspend call
 * returns without throwing.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.MutableState
import com.obbetra.hisnkids.kids.manager.KidsModeManager

suspend fun changeParentPin(
    manager: KidsModeManager,
    newPin: String,
    showChangePinDialog: MutableState<Boolean>
) {
    manager.setParentPin(newPin)
    showChangePinDialog.value = false
}
