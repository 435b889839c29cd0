package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ParentSettings

/**
 * Passes transform unchanged to the manager, which decides how it is applied.
 */
suspend fun saveParentSettings(modeManager: KidsModeManager, transform: (ParentSettings) -> ParentSettings) {
    modeManager.updateParentSettings(transform)
}
