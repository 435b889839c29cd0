package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager

/**
 * Same call as saveChildProfile; the profile is passed on unchanged.
 */
suspend fun saveChildProfileUpdate(modeManager: KidsModeManager, profile: com.obbetra.hisnkids.kids.model.ChildProfile) {
    modeManager.saveChildProfile(profile)
}
