/*
 * Saves a child profile, then refreshes its watch-time usage with the same object as passed in,
 * ignoring the id that saveChildProfile returns.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun saveChildProfileAndRefresh(
    manager: KidsModeManager,
    profile: ChildProfile,
    watchTimeManager: WatchTimeManager
) {
    manager.saveChildProfile(profile)
    watchTimeManager.refreshUsage(profile)
}
