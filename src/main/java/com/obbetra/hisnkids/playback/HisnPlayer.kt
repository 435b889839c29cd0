/*
 * Wraps a Media3 ExoPlayer for streams described by StreamDetails. It plays either one progressive
 * URL or a merged video-plus-audio pair, capped at a height taken from the chosen quality or the
 * live bandwidth estimate. HTTP reads go through ChunkedHttpDataSource and feed a shared bandwidth
 * meter, whose estimate drives AUTO quality. Decoded audio passes through the controller's
 * HisnAudioProcessor, which is installed in the audio sink. Player callbacks and a half-second
 * main-thread poller copy position, duration, buffering and processor diagnostics into a
 * PlaybackState flow. Callers start with playStream, may change quality or audio mode during
 * playback, and must call release at the end.
 */
package com.obbetra.hisnkids.playback

import android.content.Context
import android.net.Uri

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.obbetra.hisnkids.audio.AudioProcessingController
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.util.AppLog

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The context is used only during construction, to build the meter, data sources, renderers and
 * player; it is not kept in a field.
 */
class HisnPlayer(
    context: Context,
    val audioController: AudioProcessingController = AudioProcessingController()
) {
    /**
     * This is the same processor instance the controller manages, so mode changes made through the
     * controller reach the sink built below.
     */
    val audioProcessor: HisnAudioProcessor = audioController.hisnAudioProcessor

    /**
     * One meter is shared by the HTTP factory, the outer data source factory and the player, so
     * transfers feed the estimate read by resolveEffectiveMaxHeight and estimatedBandwidthBps.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

    /**
     * Connect and read timeouts are 20 seconds each, cross-protocol redirects are followed, and a
     * fixed browser user agent is sent with each request.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        .setConnectTimeoutMs(20000)
        .setReadTimeoutMs(20000)
        .setAllowCrossProtocolRedirects(true)
        .setTransferListener(bandwidthMeter)

    /**
     * Wrap the HTTP factory with [ChunkedHttpDataSource].
     */
    private val upstreamDataSourceFactory = ChunkedHttpDataSource.Factory(httpDataSourceFactory)

    /**
     * DefaultDataSource routes http(s) URIs to the chunked upstream factory and handles other
     * schemes, such as file or content, itself.
     */
    private val dataSourceFactory = DefaultDataSource.Factory(context, upstreamDataSourceFactory)
        .setTransferListener(bandwidthMeter)

    /**
     * playStream uses this one factory for progressive and per-track sources, so all of them share
     * the same data source chain.
     */
    private val defaultMediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

    /**
     * Only the audio sink is replaced; the float-output and playback-params flags keep whatever
     * DefaultRenderersFactory passes in.
     */
    private val renderersFactory = object : DefaultRenderersFactory(context) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink {
            // The custom processor is the only processor added to the sink, so PCM from the
            // selected audio track passes through it before output.
            return DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(audioProcessor))
                .build()
        }
    }

    // Buffer tuning: up to 50s forward buffer; playback starts once 1.2s is
    // buffered, or 2.5s after a rebuffer.
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ 15_000,
            /* maxBufferMs = */ 50_000,
            /* bufferForPlaybackMs = */ 1_200,
            /* bufferForPlaybackAfterRebufferMs = */ 2_500
        )
        .build()

    /**
     * Audio focus and becoming-noisy handling are left to ExoPlayer, so it pauses on focus loss or
     * when headphones are unplugged.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .setBandwidthMeter(bandwidthMeter)
        .setMediaSourceFactory(defaultMediaSourceFactory)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            /* handleAudioFocus = */ true
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * Starts at AUTO, so playStream sizes streams from the bandwidth estimate until a fixed
     * quality is chosen.
     */
    private val _selectedQuality = MutableStateFlow(PlaybackQuality.AUTO)
    val selectedQuality: StateFlow<PlaybackQuality> = _selectedQuality.asStateFlow()

    /**
     * The quality is stored before playStream runs because playStream resolves its height cap from
     * _selectedQuality. Position and play state are read first because setting a new media source
     * starts from zero, and playStream sets playWhenReady. Nothing reloads while the player is idle.
     */
    fun setQuality(quality: PlaybackQuality, currentDetails: StreamDetails? = currentStreamDetails) {
        _selectedQuality.value = quality
        // Without stored details there is nothing to reload, and the idle check leaves unprepared
        // or stopped players alone. The quality is still remembered for the next playStream.
        if (currentDetails != null && exoPlayer.playbackState != Player.STATE_IDLE) {
            val currentPos = exoPlayer.currentPosition
            val wasPlaying = exoPlayer.playWhenReady
            playStream(currentDetails)
            exoPlayer.seekTo(currentPos)
            exoPlayer.playWhenReady = wasPlaying
        }
    }

    /** Live network bandwidth estimate in bits/sec. ≤0 means unknown yet. */
    val estimatedBandwidthBps: Long
        get() = bandwidthMeter.bitrateEstimate

    /**
     * Compute the max-height cap we should actually apply right now.
     * For AUTO we ask the BandwidthMeter and pick a sensible height. For a
     * concrete quality we just honour it.
     */
    fun resolveEffectiveMaxHeight(quality: PlaybackQuality = _selectedQuality.value): Int {
        // A fixed quality (positive maxHeight) wins regardless of bandwidth; only a non-positive
        // maxHeight, as with AUTO, falls through.
        if (quality.maxHeight > 0) return quality.maxHeight
        // AUTO: use the bandwidth meter's current estimate.
        val bps = bandwidthMeter.bitrateEstimate
        // Thresholds are in bits per second. For example, an estimate of 2,000,000 is not below
        // 1,500,000 but is below 3,500,000, so the cap is 480; an estimate of 9,000,000 gives
        // 1080.
        return when {
            bps <= 0L -> 720      // unknown yet — start at 720
            bps < 1_500_000L -> 360
            bps < 3_500_000L -> 480
            bps < 7_500_000L -> 720
            else -> 1080
        }
    }

    /**
     * Set by playStream and used as the default argument of setQuality, so a quality change can
     * reload the same video.
     */
    private var currentStreamDetails: StreamDetails? = null
    private var progressJob: Job? = null
    /**
     * Uses the Main dispatcher because the poller reads ExoPlayer, which must be accessed from its
     * application thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // Diagnostic timing — to see exactly where each play spends time.
    private var prepareStartMs: Long = 0L

    init {
        // ---- ExoPlayer analytics — logs where play latency comes from ----
        exoPlayer.addAnalyticsListener(object : AnalyticsListener {
            // Returns milliseconds since the last prepare in playStream, or -1 before any play, so
            // the log lines show where startup time goes.
            private fun since(): Long =
                if (prepareStartMs > 0) System.currentTimeMillis() - prepareStartMs else -1L

            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                AppLog.i(
                    "HisnPlayer",
                    "load done trackType=${mediaLoadData.trackType} " +
                        "bytes=${loadEventInfo.bytesLoaded} " +
                        "took=${loadEventInfo.loadDurationMs}ms at +${since()}ms",
                )
            }

            // Canceled loads are logged with the same warning as real failures; only the canceled
            // flag in the message tells them apart.
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                AppLog.w(
                    "HisnPlayer",
                    "load error trackType=${mediaLoadData.trackType} canceled=$wasCanceled " +
                        "at +${since()}ms: $error",
                )
            }

            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long,
            ) {
                AppLog.i("HisnPlayer", "first video frame rendered at +${since()}ms")
            }

            // Underruns are only logged; the buffering state is not changed here.
            override fun onAudioUnderrun(
                eventTime: AnalyticsListener.EventTime,
                bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long,
            ) {
                AppLog.w(
                    "HisnPlayer",
                    "audio underrun bufferMs=$bufferSizeMs sinceLastFeed=${elapsedSinceLastFeedMs}ms",
                )
            }
        })

        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                AppLog.i("HisnPlayer", "onIsPlayingChanged: $isPlaying")
                updateState()
                // Polling runs only while the player is actually playing. Pause, buffering or end
                // stop it, and the state callback below still refreshes the flow once at each
                // change.
                if (isPlaying) startProgressTracker() else stopProgressTracker()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                val sincePrepare = if (prepareStartMs > 0) System.currentTimeMillis() - prepareStartMs else -1L
                AppLog.i("HisnPlayer", "onPlaybackStateChanged: $stateName ($playbackState) +${sincePrepare}ms since prepare")
                updateState()
            }

            // Only the error field is changed, and it stays set until the next playStream clears
            // it. When the exception has no localized message, a fixed Arabic message with the
            // error code name is used instead.
            override fun onPlayerError(error: PlaybackException) {
                AppLog.e("HisnPlayer", "onPlayerError: ${error.errorCodeName}", error)
                _playbackState.value = _playbackState.value.copy(
                    error = error.localizedMessage ?: "خطأ في تشغيل الفيديو (${error.errorCodeName})"
                )
            }
        })
    }

    /**
     * Every writer copies the current value, so fields set elsewhere (title, audio mode, delay)
     * survive later updates.
     */
    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * A positive targetMaxHeight overrides the quality setting; the default -1 falls through to
     * resolveEffectiveMaxHeight.
     */
    fun playStream(details: StreamDetails, targetMaxHeight: Int = -1) {
        currentStreamDetails = details
        val effectiveMaxHeight = if (targetMaxHeight > 0) targetMaxHeight else resolveEffectiveMaxHeight()
        AppLog.i(
            "HisnPlayer",
            "playStream invoked for video: '${details.title}', quality=${_selectedQuality.value.titleAr}, " +
                "effectiveMaxHeight=${effectiveMaxHeight}p, bitrateEstimate=${bandwidthMeter.bitrateEstimate}",
        )

        // Try progressive first — a single stream with audio and video together.
        val progressive = details.findBestProgressiveVideoStream(effectiveMaxHeight)
        // A progressive result flagged video-only has no audio, so it goes to the adaptive path,
        // where a separate audio track is merged in.
        if (progressive != null && !progressive.isVideoOnly) {
            AppLog.i("HisnPlayer", "Selecting progressive stream: ${progressive.quality} (${progressive.format})")
            val mediaItem = MediaItem.fromUri(progressive.url)
            exoPlayer.setMediaSource(defaultMediaSourceFactory.createMediaSource(mediaItem))
        } else {
            // Adaptive — pick the best video whose height ≤ target, else the smallest one.
            val videoOk = details.videoStreams
                .filter { it.height <= effectiveMaxHeight }
                .maxByOrNull { it.height }
                ?: details.videoStreams.minByOrNull { it.height }

            // Match audio container to video.
            val videoIsWebm = videoOk?.format?.contains("webm", ignoreCase = true) == true
            // Prefers the highest-bitrate audio in the same container family as the video. If none
            // matches, findBestAudioStream picks one; for example, a webm video with only m4a
            // audio listed uses that fallback.
            val audio = if (videoIsWebm) {
                details.audioStreams.filter { it.format.contains("webm", ignoreCase = true) }.maxByOrNull { it.bitrate }
            } else {
                details.audioStreams.filter { it.format.contains("m4a", ignoreCase = true) || it.format.contains("mp4", ignoreCase = true) }.maxByOrNull { it.bitrate }
            } ?: details.findBestAudioStream()

            AppLog.i(
                "HisnPlayer",
                "Selecting adaptive streams: video=${videoOk?.height}p (${videoOk?.format}), " +
                    "audio=${audio?.bitrate}bps (${audio?.format})",
            )

            // MergingMediaSource plays both URLs as one item with their tracks combined, and each
            // URL loads through the shared data source chain.
            if (videoOk != null && audio != null) {
                val videoSource = defaultMediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(videoOk.url)))
                val audioSource = defaultMediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(audio.url)))
                exoPlayer.setMediaSource(MergingMediaSource(videoSource, audioSource))
            } else if (videoOk != null) {
                exoPlayer.setMediaSource(defaultMediaSourceFactory.createMediaSource(MediaItem.fromUri(videoOk.url)))
            } else {
                // Nothing playable: drop the previous media rather than replay it under this title.
                exoPlayer.clearMediaItems()
            }
        }

        // Volume is forced to full on every new stream, as setAudioMode also does.
        exoPlayer.volume = 1f
        // The processor mode is synced to the controller's active mode before prepare, so the new
        // stream starts in the mode the state reports.
        audioProcessor.mode = audioController.activeMode.value
        // Setting error to null clears any message from the previous stream; playing and position
        // fields are left for the listeners to update.
        _playbackState.value = _playbackState.value.copy(
            videoTitle = details.title,
            channelTitle = details.channelName,
            audioMode = audioController.activeMode.value,
            pcmDiagnostics = audioProcessor.diagnostics.value,
            error = null
        )
        // The timestamp is taken just before prepare, so since() and the state log measure from
        // the start of loading.
        prepareStartMs = System.currentTimeMillis()
        exoPlayer.prepare()
        // Playback starts once enough is buffered (1.2 s under the load control); setQuality
        // overrides this afterwards with the earlier play state.
        exoPlayer.playWhenReady = true
        AppLog.i("HisnPlayer", "exoPlayer.prepare() and playWhenReady=true executed")
    }

    fun play() {
        AppLog.i("HisnPlayer", "play() requested")
        exoPlayer.play()
    }

    fun pause() {
        AppLog.i("HisnPlayer", "pause() requested")
        exoPlayer.pause()
    }

    fun togglePlayPause() {
        // Uses isPlaying rather than playWhenReady, so while buffering with play already requested
        // this calls play again instead of pausing.
        if (exoPlayer.isPlaying) pause() else play()
    }

    fun seekTo(positionMs: Long) {
        val duration = exoPlayer.duration
        // Clamps the target to 0..duration; with a 60000 ms duration, -5000 becomes 0 and 90000
        // becomes 60000.
        val safePos = positionMs.coerceIn(0L, duration.coerceAtLeast(0L))
        AppLog.i("HisnPlayer", "seekTo requested: target=${safePos}ms (current=${exoPlayer.currentPosition}ms)")
        exoPlayer.seekTo(safePos)
    }

    fun setAudioMode(mode: AudioProcessingMode): Boolean {
        AppLog.i("HisnPlayer", "setAudioMode requested: $mode")
        // The controller decides whether the mode is accepted. Volume and state change only when
        // it returns true, and that Boolean is passed back to the caller.
        val result = audioController.setMode(mode)
        if (result) {
            // Keep the stream master volume at full.
            exoPlayer.volume = 1f
            _playbackState.value = _playbackState.value.copy(
                audioMode = mode,
                pcmDiagnostics = audioProcessor.diagnostics.value
            )
        }
        return result
    }

    fun setSimulatedDelay(delayMs: Long) {
        AppLog.i("HisnPlayer", "setSimulatedDelay requested: ${delayMs}ms")
        // The controller call returns nothing, so the delay is always written into state, along
        // with a fresh diagnostics snapshot.
        audioController.setSimulatedDelay(delayMs)
        _playbackState.value = _playbackState.value.copy(
            simulatedDelayMs = delayMs,
            pcmDiagnostics = audioProcessor.diagnostics.value
        )
    }

    /**
     * Duration and position are clamped at 0, so unset or negative player values never reach the
     * UI state.
     */
    private fun updateState() {
        val duration = exoPlayer.duration.coerceAtLeast(0L)
        val position = exoPlayer.currentPosition.coerceAtLeast(0L)
        val buffering = exoPlayer.playbackState == Player.STATE_BUFFERING
        val playing = exoPlayer.isPlaying

        _playbackState.value = _playbackState.value.copy(
            isPlaying = playing,
            isBuffering = buffering,
            currentPositionMs = position,
            durationMs = duration,
            pcmDiagnostics = audioProcessor.diagnostics.value
        )
    }

    private fun startProgressTracker() {
        // Cancels any running poller first, so repeated isPlaying=true callbacks never leave two
        // loops updating state.
        stopProgressTracker()
        progressJob = scope.launch {
            // isActive lets cancel end the loop at the next check or at the delay; while playing,
            // updates arrive about every 500 ms.
            while (isActive) {
                updateState()
                delay(500L)
            }
        }
    }

    private fun stopProgressTracker() {
        progressJob?.cancel()
        progressJob = null
    }

    fun release() {
        AppLog.i("HisnPlayer", "release() called")
        // The poller is stopped before release so it no longer reads the player. A released
        // ExoPlayer cannot be reused, and exoPlayer is a val, so this instance cannot play again.
        stopProgressTracker()
        exoPlayer.release()
    }
}
