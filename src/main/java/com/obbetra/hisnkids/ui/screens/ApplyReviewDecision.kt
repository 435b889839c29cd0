/*
 * Records a parent's decision on a child's review request, then applies its effect: the video id
 * is added to the active profile's allowed videos, or the channel gets an allowed or blocked rule.
 * Each handled branch first writes the request back with the new status, and any other status does
 * nothing.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.State
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus

suspend fun applyReviewDecision(
    action: RequestStatus,
    modeManager: KidsModeManager,
    req: ChildReviewRequest,
    activeProfile: State<ChildProfile?>
) {
    when(action) {
        RequestStatus.APPROVED_VIDEO -> {
            modeManager.database.childReviewRequestDao().update(req.copy(status = action))
            // If no profile is active, the request status is still saved but no video is allowed.
            activeProfile.value?.let { p ->
                modeManager.saveChildProfile(p.copy(allowedVideos = p.allowedVideos + req.videoId))
            }
        }
        RequestStatus.APPROVED_CHANNEL -> {
            modeManager.database.childReviewRequestDao().update(req.copy(status = action))
            // A blank channel id skips the rule, so only the request status changes.
            if (req.channelId.isNotBlank()) {
                modeManager.setChannelRule(req.channelId, req.channelName, ChannelStatus.ALLOWED)
            }
        }
        RequestStatus.REJECTED -> {
            modeManager.database.childReviewRequestDao().update(req.copy(status = action))
        }
        RequestStatus.BLOCKED_CHANNEL -> {
            modeManager.database.childReviewRequestDao().update(req.copy(status = action))
            if (req.channelId.isNotBlank()) {
                modeManager.setChannelRule(req.channelId, req.channelName, ChannelStatus.BLOCKED)
            }
        }
        else -> {}
    }
}
