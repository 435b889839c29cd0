/*
 * Forwards a channel's id, name and status to the mode manager's setChannelRule in one suspend
 * call.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus

suspend fun applyChannelRule(
    modeManager: KidsModeManager,
    id: String,
    name: String,
    status: ChannelStatus
) {
    modeManager.setChannelRule(id, name, status)
}
