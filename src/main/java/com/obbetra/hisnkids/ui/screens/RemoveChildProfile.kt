package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager

/**
 * Deletes by id only; no other field of profile is used.
 */
suspend fun removeChildProfile(modeManager: KidsModeManager, profile: com.obbetra.hisnkids.kids.model.ChildProfile) {
    modeManager.deleteChildProfile(profile.id)
}
