package com.obbetra.hisnkids.ui.test

import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.kids.policy.ContentEvaluation

/**
 * Holds UI state for the test screen.
 */
data class TestUiState(
    val urlInput: String = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
    val isExtracting: Boolean = false,
    val extractedDetails: StreamDetails? = null,
    val policyEvaluation: ContentEvaluation? = null,
    val extractionError: String? = null,
    val audioStatusMessage: String? = null
)
