/*
 * Passes the updated profile straight to the mode manager's saveChildProfile, adding no other
 * logic.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun saveChildProfileUpdate(modeManager: KidsModeManager, profile: ChildProfile) {
    modeManager.saveChildProfile(profile)
}
