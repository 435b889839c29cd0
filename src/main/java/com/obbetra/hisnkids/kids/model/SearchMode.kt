package com.obbetra.hisnkids.kids.model

/**
 * How search results are admitted for a child profile.
 */
enum class SearchMode { SAFE_RECOMMENDED, ALLOWED_CHANNELS_ONLY }
