/*
 * Drives HisnPlayer and the offline video manager through the app's own singletons under
 * Robolectric, with a paced AudioTrack shadow so audio actually flows through the player. The
 * first test starts a stream and taps the processor's PCM capture hook to count samples and track
 * the loudest one. It then checks quality switches, the simulated delay, and that a pause survives
 * a quality change. The second test downloads a video while watching the progress flow, checks the
 * stored file and its offline details, plays the local copy and deletes it. tearDown resets the
 * singletons so neither test sees the other's state.
 */
package com.obbetra.hisnkids.playback

import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.PacedShadowAudioTrack
import com.obbetra.hisnkids.TestSupport
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.model.VideoSummary
import java.io.File
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HisnPlayer (ExoPlayer with HisnAudioProcessor in its sink) and OfflineVideoManager on stand-in media. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedShadowAudioTrack::class])
class PlaybackTest {
    /**
     * A getter, so every access returns the application Robolectric created for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<HisnApp>()

    /**
     * Runs before every test so the repository calls below have the platform TestSupport provides.
     */
    @Before fun platform() { TestSupport.platform() }

    /**
     * Resets the app-level singletons so players, downloads and other state held in them do not
     * carry into the next test.
     */
    @After fun tearDown() = TestSupport.resetAppSingletons()

    @Test fun streamPlaysThroughTheProcessorWithQualityAndDelay() {
        // getOrThrow fails the test at once if the repository returns a failure instead of stream
        // details.
        val details = runBlocking { app.videoRepository.getStreamDetails("uLoOm000002").getOrThrow() }
        val player = HisnPlayer(app, app.audioController)
        var captured = 0L
        var peak = 0
        // The hook sees each processed buffer. Reading it as little-endian shorts treats it as
        // 16-bit PCM, so captured counts samples and peak holds the largest absolute sample value
        // seen.
        player.audioProcessor.pcmCaptureSink = { buf ->
            val s = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            captured += s.remaining()
            while (s.hasRemaining()) peak = maxOf(peak, kotlin.math.abs(s.get().toInt()))
        }
        // The mode is set before playStream starts the item, and setAudioMode reports success by
        // returning true.
        assertTrue(player.setAudioMode(AudioProcessingMode.ORIGINAL))
        player.playStream(details)
        // Changing quality replaces the current media item, whose URI is expected to end in the
        // chosen height.
        player.setQuality(PlaybackQuality.P720)
        assertTrue(player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/720"))
        // The wait needs both a playing state and more than 16000 captured samples, that is more
        // than one second at the 16000 Hz rate asserted below.
        TestSupport.waitFor(what = "playing") { player.playbackState.value.isPlaying && captured > 16000 }
        val state = player.playbackState.value
        assertEquals(details.title, state.videoTitle)
        assertEquals(AudioProcessingMode.ORIGINAL, state.audioMode)
        assertTrue("the stand-in's tone reaches the processor", peak > 10_000)
        // Diagnostics fill in separately from playback, so they get their own wait before the
        // sample rate is read.
        TestSupport.waitFor(what = "diagnostics") { player.playbackState.value.pcmDiagnostics.totalFramesProcessed > 0 }
        assertEquals(16000, player.playbackState.value.pcmDiagnostics.sampleRateHz)
        assertEquals(6_000L, player.playbackState.value.durationMs)

        // The same delay value must reach both the player's state and the processor's own
        // diagnostics.
        player.setSimulatedDelay(5)
        assertEquals(5L, player.playbackState.value.simulatedDelayMs)
        assertEquals(5L, player.audioProcessor.diagnostics.value.simulatedDelayMs)

        player.setQuality(PlaybackQuality.P360)
        assertTrue(player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/360"))
        // After P360 is chosen, the effective maximum height resolves to 360.
        assertEquals(360, player.resolveEffectiveMaxHeight())
        player.pause()
        // Pausing first lets the next quality change show that setQuality keeps playWhenReady
        // false instead of resuming.
        TestSupport.waitFor(what = "paused") { !player.playbackState.value.isPlaying }
        player.setQuality(PlaybackQuality.P720)
        assertFalse("a quality change keeps a paused video paused", player.exoPlayer.playWhenReady)
        player.release()
    }

    /**
     * runBlocking wraps the whole test so suspend calls such as isDownloaded and first() can be
     * used directly.
     */
    @Test fun downloadIsListedPlayableOfflineAndDeleted() = runBlocking {
        val manager = app.offlineVideoManager
        val details = app.videoRepository.getStreamDetails("sIgHr000004").getOrThrow()
        val video = VideoSummary(id = details.videoId, title = details.title, channelName = details.channelName, durationSeconds = 480)
        val progress = mutableListOf<Float>()
        // A collector on Dispatchers.Unconfined starts running at once, before startDownload, so
        // the first progress value for this id is recorded.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            manager.downloadsInProgress.collect { it[video.id]?.let(progress::add) }
        }
        manager.startDownload(video, details)
        // The download counts as done only when the video is stored and no download is left in
        // progress.
        TestSupport.waitFor(what = "download") { runBlocking { manager.isDownloaded(video.id) } && manager.downloadsInProgress.value.isEmpty() }
        watcher.cancel()
        // Progress must start at exactly 0 and report at least one value strictly between 0 and 1.
        assertEquals(0f, progress.first())
        assertTrue(progress.any { it > 0f && it < 1f })

        // single() also asserts that exactly one offline video is stored.
        val stored = manager.allOfflineVideos.first().single()
        val file = File(stored.localFilePath)
        assertEquals(file.length(), stored.fileSizeBytes)
        // Six seconds of 16-bit samples at 16000 Hz is 6 × 16000 × 2 = 192000 bytes, plus 44
        // further bytes, for 192044.
        assertEquals(6 * 16000 * 2 + 44L, stored.fileSizeBytes)
        assertEquals(stored.fileSizeBytes, manager.totalStorageUsed.first())
        val local = manager.getLocalStreamDetails(video.id)!!
        assertEquals("Offline", local.category)
        // The local details point their best progressive stream at the saved file's URI.
        assertEquals(file.toURI().toString(), local.findBestProgressiveVideoStream()!!.url)

        val player = HisnPlayer(app, app.audioController)
        player.setAudioMode(AudioProcessingMode.ORIGINAL)
        player.playStream(local)
        TestSupport.waitFor(what = "offline playback") { player.playbackState.value.isPlaying }
        player.release()

        // Deleting removes the file, the stored record and the local details. totalStorageUsed
        // then becomes null, not 0.
        manager.deleteOfflineVideo(video.id)
        assertFalse(file.exists())
        assertFalse(manager.isDownloaded(video.id))
        assertNull(manager.getLocalStreamDetails(video.id))
        assertEquals(null, manager.totalStorageUsed.first())
    }
}
