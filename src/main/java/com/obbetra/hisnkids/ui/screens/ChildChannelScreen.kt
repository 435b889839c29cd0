/*
 * Draws a channel screen over the kids backdrop: a top bar with a back button and the channel
 * name, then a spinner, an empty message or the shared VideoList. The caller supplies the videos
 * and loading flags. Loading the next page is left to onLoadMore, which VideoList calls as the
 * list nears its end.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.ui.components.KidsBackdrop

/**
 * One channel's videos, paged as the list nears its end.
 */
@Composable
fun ChildChannelScreen(
    channelName: String,
    videos: List<VideoSummary>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onVideoSelected: (VideoSummary) -> Unit
) {
    // The backdrop wraps everything, so the bar and the list are drawn on top of it.
    KidsBackdrop {
        Column(Modifier.fillMaxSize()) {
            Surface(color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
                // The back button calls onBack only; leaving the screen is up to the caller.
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
                    Text(channelName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
            when {
                // isLoading is checked first, so the spinner replaces the list even when videos
                // are already present.
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // Shown only when loading has finished and the list is empty.
                videos.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("لا توجد مقاطع مناسبة في هذه القناة") }
                else -> VideoList(videos, isLoadingMore, onLoadMore, onVideoSelected, Modifier.testTag("channelVideos"))
            }
        }
    }
}
