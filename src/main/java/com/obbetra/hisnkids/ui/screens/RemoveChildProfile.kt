/*
 * Deletes a child profile through the mode manager, using only the profile's id.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun removeChildProfile(modeManager: KidsModeManager, profile: ChildProfile) {
    modeManager.deleteChildProfile(profile.id)
}
