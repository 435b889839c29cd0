/*
 * Lists the screens the UI can show, where only Channel and VideoPlayer carry arguments.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary

sealed class CurrentScreen {
    object Onboarding : CurrentScreen()
    object ChildMain : CurrentScreen()
    object ParentDashboard : CurrentScreen()
    object OfflineLibrary : CurrentScreen()
    object DeveloperTools : CurrentScreen()
    /**
     * As data classes, Channel and VideoPlayer compare by their fields, unlike the singleton
     * objects above.
     */
    data class Channel(val channelId: String, val channelName: String) : CurrentScreen()
    data class VideoPlayer(val video: VideoSummary) : CurrentScreen()
}
