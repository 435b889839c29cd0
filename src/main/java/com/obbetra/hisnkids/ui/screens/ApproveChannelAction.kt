/*
 * Reports a review request to the given callback with the approved-channel status and does nothing
 * else.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus

fun approveChannelAction(
    onAction: (ChildReviewRequest, RequestStatus) -> Unit,
    req: ChildReviewRequest
) {
    onAction(req, RequestStatus.APPROVED_CHANNEL)
}
