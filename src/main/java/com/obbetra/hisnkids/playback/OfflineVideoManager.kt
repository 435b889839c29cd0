/*
 * Downloads a resolved stream into the app's private offline folder on a background scope, reports
 * per-video progress through a StateFlow, and records the finished file through the DAO. The
 * progress map does two jobs: it shows how far each download has got, and it stops a second
 * download of the same video. A row is inserted only after the whole body has been written. A
 * failure deletes the partial file instead. The read methods check both the row and the file on
 * disk before treating a video as downloaded, so a file removed from disk counts as not
 * downloaded.
 */
package com.obbetra.hisnkids.playback

import android.content.Context
import com.obbetra.hisnkids.data.OfflineVideoDao
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.util.AppLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads resolved streams into the app's files and keeps one offline_videos row per file.
 */
class OfflineVideoManager(
    context: Context,
    private val dao: OfflineVideoDao,
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * Every download is written here as "<videoId>.media". The folder is created on demand by each
     * download, not here.
     */
    private val dir = File(context.applicationContext.filesDir, "offline")
    /**
     * The SupervisorJob means one failing child coroutine does not cancel the scope. The IO
     * dispatcher suits the blocking OkHttp call and the file copy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keyed by video id. An entry exists from the moment startDownload accepts the video until its
     * coroutine finishes, whether it succeeds or fails.
     */
    private val _downloadsInProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    /** videoId -> fraction downloaded (0..1) for every running download. */
    val downloadsInProgress: StateFlow<Map<String, Float>> = _downloadsInProgress.asStateFlow()

    val allOfflineVideos: Flow<List<OfflineVideo>> = dao.getAll()
    /** Bytes of all downloaded files; null when there are none. */
    val totalStorageUsed: Flow<Long?> = dao.getTotalSize()

    /**
     * Both must hold: a row whose file has gone from disk gives false.
     */
    suspend fun isDownloaded(videoId: String): Boolean =
        dao.getById(videoId)?.let { File(it.localFilePath).exists() } == true

    /** Details that play the downloaded file, or null when the video is not downloaded. */
    suspend fun getLocalStreamDetails(videoId: String): StreamDetails? {
        val video = dao.getById(videoId) ?: return null
        val file = File(video.localFilePath)
        if (!file.exists()) return null
        // Plays the local file through a file: URI as a single stream that carries its own audio.
        // Height and width are 0 because they are not stored, and a blank stored channel id
        // becomes null.
        return StreamDetails(
            videoId = video.videoId,
            url = file.toURI().toString(),
            title = video.title,
            channelId = video.channelId.ifBlank { null },
            channelName = video.channelName,
            thumbnailUrl = video.thumbnailUrl,
            durationSeconds = video.durationSeconds,
            videoStreams = listOf(VideoStreamRef(file.toURI().toString(), "offline", "offline", false, 0, 0)),
            category = "Offline"
        )
    }

    /** Starts downloading the best progressive stream (else the best audio) of [details]. */
    fun startDownload(video: VideoSummary, details: StreamDetails) {
        // A second request for a video already in the map is ignored.
        if (video.id in _downloadsInProgress.value) return
        // Falls back to the best audio stream when no progressive stream is found, and returns
        // without touching the map when neither exists.
        val url = details.findBestProgressiveVideoStream(720)?.url ?: details.findBestAudioStream()?.url ?: return
        // The entry is added before the coroutine starts, so an immediate repeat call already sees
        // it.
        _downloadsInProgress.update { it + (video.id to 0f) }
        scope.launch {
            // The file name depends only on the id, so downloading the same video again overwrites
            // the same file.
            val file = File(dir.apply { mkdirs() }, "${video.id}.media")
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    // contentLength is -1 when the server gives no length; progress then stays at
                    // 0 until the entry is removed.
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // For example, 2.5 MB read out of 10 MB stores 0.25 for this
                                // video.
                                if (total > 0) _downloadsInProgress.update { it + (video.id to done.toFloat() / total) }
                            }
                        }
                    }
                }
                // Runs only after both streams are closed, so file.length() is the complete size.
                // Channel and thumbnail values come from the summary first, then the details, then
                // "". The duration comes from the summary only when it is positive.
                dao.insert(
                    OfflineVideo(
                        videoId = video.id,
                        title = video.title,
                        channelName = video.channelName ?: details.channelName ?: "",
                        channelId = video.channelId ?: details.channelId ?: "",
                        thumbnailUrl = video.thumbnailUrl ?: details.thumbnailUrl ?: "",
                        durationSeconds = if (video.durationSeconds > 0) video.durationSeconds else details.durationSeconds,
                        localFilePath = file.absolutePath,
                        fileSizeBytes = file.length()
                    )
                )
                AppLog.i("HisnOffline", "downloaded ${video.id}: ${file.length()} bytes")
            } catch (t: Throwable) {
                AppLog.w("HisnOffline", "download failed for ${video.id}: ${t.message}")
                // Deletes any partial file so no unrecorded half download is left behind.
                file.delete()
            } finally {
                // Removing the entry in every outcome lets the same video be started again later.
                _downloadsInProgress.update { it - video.id }
            }
        }
    }

    /** Removes the file and its row. */
    suspend fun deleteOfflineVideo(videoId: String) = withContext(Dispatchers.IO) {
        // The file is deleted before the row. When no row exists, no file is touched, but
        // deleteById still runs.
        dao.getById(videoId)?.let { File(it.localFilePath).delete() }
        dao.deleteById(videoId)
    }
}
