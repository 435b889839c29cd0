/*
 * Shows one video: a 16:9 black box holding, in order of precedence, a policy or stream message, a
 * spinner until stream details arrive, or a PlayerView bound to the HisnPlayer's ExoPlayer,
 * followed by action rows and, in parent mode, moderation buttons. Playback state and quality come
 * from the player's flows, and every child or parent action is passed to a caller's callback, so
 * the screen itself keeps only the ask-a-parent flag. Effects keyed on the player, the activity,
 * the stream details and the playing flag start playback and count watch time.
 */
package com.obbetra.hisnkids.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.PlayerView
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.playback.PlaybackQuality
import kotlinx.coroutines.delay

/**
 * The player: the policy verdict or stream state first, then the video on HisnPlayer with the
 * child's actions (favourite, feedback, ask a parent, channel, download) and, in parent mode,
 * allow/block for the video and its channel. Every second of playback counts toward today's
 * watch time.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VideoPlayerScreen(
    video: VideoSummary,
    streamDetails: StreamDetails?,
    isLoadFailed: Boolean,
    isStreamUnavailable: Boolean,
    isStreamBlocked: Boolean,
    onRetryLoad: () -> Unit,
    evaluation: ContentEvaluation,
    player: HisnPlayer,
    isParentMode: Boolean,
    activeProfile: ChildProfile?,
    onBackToChild: () -> Unit,
    onGoToChannel: (() -> Unit)?,
    onReportVideo: () -> Unit,
    onApproveVideo: () -> Unit,
    onBlockVideo: () -> Unit,
    onApproveChannel: () -> Unit,
    onBlockChannel: () -> Unit,
    isDownloaded: Boolean,
    downloadProgress: Float?,
    onDownloadRequest: () -> Unit,
    onDeleteOfflineRequest: () -> Unit,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onFeedback: (DecisionType) -> Unit = {}
) {
    // Null when the composition's context is not an Activity; the full-screen handler then does
    // nothing, since both of its uses go through activity?.
    val activity = LocalContext.current as? Activity
    val view = LocalView.current
    // Collected as Compose state, so the error line and the watch-time effect react when the
    // player emits.
    val playbackState by player.playbackState.collectAsState()
    val quality by player.selectedQuality.collectAsState()
    // Read through rememberUpdatedState so the watch-time loop, which keeps running across
    // recompositions, credits the latest profile rather than the one captured when it started.
    val profile by rememberUpdatedState(activeProfile)
    // Keyed on video.id: opening another video re-enables the ask-a-parent button, while
    // recompositions of the same video keep it disabled after one request.
    var requested by remember(video.id) { mutableStateOf(false) }

    // Each DisposableEffect is disposed and run again only when its key changes, so a new player
    // or activity gets a fresh effect.
    DisposableEffect(player) { PlayerReleaseEffect(player) }
    DisposableEffect(activity) { OrientationRestoreEffect(activity, view) }
    // Starts playback once details are non-null; a new StreamDetails instance restarts the effect
    // and calls playStream again, while null does nothing.
    LaunchedEffect(streamDetails) { streamDetails?.let { player.playStream(it) } }
    // Restarted whenever isPlaying flips: false cancels the loop at its delay, true starts a fresh
    // one. The delay comes before the add, so only whole seconds count: 2.5 s of play adds 2, and
    // pauses under a second each add nothing.
    LaunchedEffect(playbackState.isPlaying) {
        while (playbackState.isPlaying) {
            delay(1_000)
            HisnApp.instance.watchTimeManager.addPlayedSeconds(profile, 1)
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackToChild) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
            Text(video.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 2)
        }
        // The message outranks the spinner, and the spinner outranks the player.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
            // Policy verdicts outrank stream problems, so a BLOCK shows its message even when
            // loading also failed; messageArabic replaces the built-in text when set, and null
            // means nothing stops playback.
            val message = when {
                evaluation.decision == PolicyDecision.BLOCK -> evaluation.messageArabic ?: "هذا المقطع غير مسموح"
                evaluation.decision == PolicyDecision.PARENT_REVIEW -> evaluation.messageArabic ?: "هذا المقطع يحتاج موافقة ولي الأمر"
                isStreamBlocked -> "هذا المقطع غير مناسب ولن يُعرض"
                isStreamUnavailable -> "هذا المقطع غير متاح"
                isLoadFailed -> "تعذر تحميل المقطع"
                else -> null
            }
            when {
                message != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(message, color = Color.White, modifier = Modifier.testTag("playerMessage"))
                    // Retry appears only for a load failure on content the policy allows, never
                    // under a BLOCK or PARENT_REVIEW verdict.
                    if (isLoadFailed && evaluation.decision == PolicyDecision.ALLOW) {
                        Button(onClick = onRetryLoad) { Text("إعادة المحاولة") }
                    }
                }
                // No message and no details yet means the stream is still being fetched.
                streamDetails == null -> CircularProgressIndicator(color = Color.White)
                else -> AndroidView(
                    factory = { PlayerView(it).apply { this.player = player.exoPlayer } },
                    modifier = Modifier.fillMaxSize().testTag("playerView")
                )
            }
        }
        // Player errors show under the box whatever the box currently holds.
        playbackState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }

        FlowRow(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onToggleFavorite) {
                Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "إزالة من المفضلة" else "أضف إلى المفضلة", tint = Color(0xFFE91E63))
            }
            IconButton(onClick = { onFeedback(DecisionType.LIKE) }) { Icon(Icons.Filled.ThumbUp, contentDescription = "أعجبني") }
            IconButton(onClick = { onFeedback(DecisionType.DISLIKE) }) { Icon(Icons.Filled.ThumbDown, contentDescription = "لم يعجبني") }
            // Forces sensor landscape and hides the system bars; this handler has no exit path of
            // its own.
            IconButton(onClick = {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                activity?.let { WindowCompat.getInsetsController(it.window, view).hide(WindowInsetsCompat.Type.systemBars()) }
            }) { Icon(Icons.Filled.Fullscreen, contentDescription = "ملء الشاشة") }
            // Disabled after the first tap, so a video sends at most one request while the flag
            // lives.
            OutlinedButton(onClick = { onReportVideo(); requested = true }, enabled = !requested) {
                Text(if (requested) "تم إرسال الطلب" else "اسأل ولي الأمر")
            }
            // Shown only when a channel callback is given; a null channelName leaves the label
            // with an empty name.
            onGoToChannel?.let { OutlinedButton(onClick = it) { Text("القناة: ${video.channelName ?: ""}") } }
            when {
                // Downloaded wins over progress; progress is a 0 to 1 fraction, so 0.427 shows 42%
                // because toInt truncates. With neither, saving stays disabled until stream
                // details exist.
                isDownloaded -> OutlinedButton(onClick = onDeleteOfflineRequest) { Text("حذف النسخة المحفوظة") }
                downloadProgress != null -> Column(Modifier.padding(8.dp)) {
                    Text("جارٍ الحفظ ${(downloadProgress * 100).toInt()}%")
                    LinearProgressIndicator(progress = { downloadProgress })
                }
                else -> OutlinedButton(onClick = onDownloadRequest, enabled = streamDetails != null) { Text("حفظ للمشاهدة دون إنترنت") }
            }
        }
        FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per PlaybackQuality entry; the selection follows the player's
            // selectedQuality flow, so a tap shows only once the player emits the new value.
            PlaybackQuality.entries.forEach { q ->
                FilterChip(selected = q == quality, onClick = { player.setQuality(q) }, label = { Text(q.titleAr) })
            }
        }
        // The channel pair also needs a channelId, so a video without one offers only the video
        // buttons.
        if (isParentMode) {
            Text("أدوات ولي الأمر", fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onApproveVideo) { Text("السماح بالمقطع") }
                Button(onClick = onBlockVideo, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("حظر المقطع") }
                if (video.channelId != null) {
                    Button(onClick = onApproveChannel) { Text("السماح بالقناة") }
                    Button(onClick = onBlockChannel, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("حظر القناة") }
                }
            }
        }
    }
}
