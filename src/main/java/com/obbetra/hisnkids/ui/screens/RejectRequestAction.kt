/*
 * Reports a review request to the given callback with the rejected status; no other work happens
 * here.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus

fun rejectRequestAction(
    onAction: (ChildReviewRequest, RequestStatus) -> Unit,
    req: ChildReviewRequest
) {
    onAction(req, RequestStatus.REJECTED)
}
