package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager

/**
 * Saves the whole profile as given; nothing is merged or checked here.
 */
suspend fun saveChildProfile(modeManager: KidsModeManager, profile: com.obbetra.hisnkids.kids.model.ChildProfile) {
    modeManager.saveChildProfile(profile)
}
