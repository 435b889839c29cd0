/*
 * Saves the given child profile through the mode manager's saveChildProfile, passing it unchanged.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun saveChildProfile(modeManager: KidsModeManager, profile: ChildProfile) {
    modeManager.saveChildProfile(profile)
}
