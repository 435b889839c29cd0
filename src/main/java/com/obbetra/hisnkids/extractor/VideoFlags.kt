package com.obbetra.hisnkids.extractor

/**
 * What the Data API says of one video; madeForKids is null when the API did not say.
 */
data class VideoFlags(
    val madeForKids: Boolean?,
    val ageRestricted: Boolean
)
