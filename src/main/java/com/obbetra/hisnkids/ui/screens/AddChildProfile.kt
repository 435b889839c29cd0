package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.MutableState
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun addChildProfile(
    manager: KidsModeManager,
    newChild: ChildProfile,
    showAddChildDialog: MutableState<Boolean>
) {
    // The stored profile gets its generated id before it is made active
    val id = manager.saveChildProfile(newChild)
    manager.setActiveProfile(newChild.copy(id = id))
    // The dialog closes only after the save and activation both return; if either throws, it stays
    // open.
    showAddChildDialog.value = false
}
