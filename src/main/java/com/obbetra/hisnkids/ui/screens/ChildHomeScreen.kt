/*
 * Draws the home feed as an optional error block above either a spinner or the shared VideoList.
 * VideoList shows video cards lazily and calls onLoadMore once the last visible card falls within
 * three of the end. VideoCard shows a coloured picture area, an optional duration badge, the title
 * and the channel. formatDuration turns seconds into minutes and seconds for that badge. The
 * caller owns all data and flags, and the composables only report taps and load-more requests.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * The child's home feed: verified videos, loading and error states, and more videos as the list
 * nears its end.
 */
@Composable
fun ChildHomeScreen(
    videos: List<VideoSummary>,
    isLoading: Boolean,
    errorMessage: String?,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onVideoSelected: (VideoSummary) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        // The error sits above the feed and does not replace it, so videos already loaded stay
        // visible with the retry button.
        if (errorMessage != null) {
            Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
                Button(onClick = onRetry) { Text("إعادة المحاولة") }
            }
        }
        // The full-screen spinner appears only while nothing has loaded yet. Reloading with videos
        // present keeps the list.
        if (isLoading && videos.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            VideoList(videos, isLoadingMore, onLoadMore, onVideoSelected, Modifier.testTag("homeFeed"))
        }
    }
}

/** Video cards in a column; [onLoadMore] runs when the last three cards come into view. */
@Composable
internal fun VideoList(
    videos: List<VideoSummary>,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onVideoSelected: (VideoSummary) -> Unit,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState()
) {
    // Rebuilt whenever the number of videos changes. With 20 videos it turns true once the last
    // visible index reaches 17, and an empty list never counts as near the end.
    val nearEnd by remember(videos.size) {
        derivedStateOf { videos.isNotEmpty() && (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= videos.size - 3 }
    }
    // Runs when nearEnd becomes true, and at first composition if it already is. It does not
    // repeat while nearEnd stays true, so each flip to true asks for one more page.
    LaunchedEffect(nearEnd) { if (nearEnd) onLoadMore() }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The id is the item key, so ids must be unique in the list; a repeated key makes
        // LazyColumn throw.
        items(videos, key = { it.id }) { video -> VideoCard(video) { onVideoSelected(video) } }
        // The paging spinner is an extra row after the last card.
        if (isLoadingMore) {
            item { Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
    }
}

/** A card with a coloured picture area (its colour fixed by the video id), title and channel. */
@Composable
internal fun VideoCard(video: VideoSummary, onClick: () -> Unit) {
    // The whole card is the tap target.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // A 16:7 area coloured by KidsPalette.forKey(video.id) stands in for a thumbnail.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 7f).background(KidsPalette.forKey(video.id)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
            // The duration badge is left out when the length is unknown or zero.
            if (video.durationSeconds > 0) {
                Text(
                    formatDuration(video.durationSeconds),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 4.dp)
                )
            }
        }
        Column(Modifier.padding(10.dp)) {
            Text(video.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // No channel line is drawn when channelName is null.
            video.channelName?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
        }
    }
}

/**
 * Shows minutes and seconds without carrying minutes into hours: 65 gives "1:05" and 3725 gives
 * "62:05".
 */
internal fun formatDuration(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)
