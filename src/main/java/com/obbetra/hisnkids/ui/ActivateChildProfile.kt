/*
 * Hands a child profile to the view model's mode manager as the active one.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.ChildProfile

suspend fun activateChildProfile(viewModel: MainViewModel, child: ChildProfile) {
    viewModel.modeManager.setActiveProfile(child)
}
