/*
 * Adapts NewPipe Extractor's YouTube service to VideoPlatformRepository by turning its stream,
 * search, channel and channel-tab results into the app's VideoSummary, StreamDetails and
 * ChannelDetails models. Each suspend method switches to Dispatchers.IO and resolves a loose URL,
 * ID or handle into a full YouTube URL. It then calls NewPipe, maps the items and wraps the
 * outcome in a Result instead of throwing. NewPipe is set up once per process, from the first
 * instance constructed. Channel paging keeps a cursor in two volatile fields: getChannelVideos
 * sets it, getChannelVideosNextPage advances it, and hasChannelVideosNextPage reports whether it
 * still points at another page.
 */
package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.AudioStreamRef
import com.obbetra.hisnkids.extractor.model.ChannelDetails
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.AppLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * YouTube backend powered by NewPipe Extractor.
 *
 * - Search: NewPipe search extractor.
 * - Channel videos: NewPipe channel extractor → filtered to video tabs.
 * - Stream info: NewPipe's StreamInfo.
 *
 * All network I/O runs on [Dispatchers.IO].  Calls may block due to
 * NewPipe internals — never the main thread.
 */
class NewPipeVideoPlatformRepository(
    downloader: OkHttpDownloader = OkHttpDownloader(),
    private val localization: Localization = Localization("ar", "SA"),
    private val contentCountry: ContentCountry = ContentCountry("SA"),
) : VideoPlatformRepository {


    /**
     * Runs in every constructor, but only the first call across all instances reaches
     * NewPipe.init. Later instances' downloader, localization and country never reach NewPipe,
     * though this instance still passes its own localization and country to KidsClientFallback.
     */
    init {
        ensureInitialized(downloader, localization, contentCountry)
    }

    // Track pagination state for channel videos
    @Volatile
    private var lastChannelTabHandler: ListLinkHandler? = null

    /**
     * Paired with lastChannelTabHandler. Null means there is no further page: nothing has been
     * loaded yet, the channel had no tabs, or NewPipe reported the end. Each channel load replaces
     * it.
     */
    @Volatile
    private var lastChannelNextPage: Page? = null

    /**
     * Uses VideoPlatformRepository's default search as it stands.
     */
    override suspend fun search(query: String): Result<List<VideoSummary>> = super.search(query)

    override suspend fun getStreamInfo(urlOrId: String): Result<StreamDetails> = withContext(Dispatchers.IO) {
        try {
            val resolvedUrl = normalizeYouTubeUrl(urlOrId)
            // Blocking network fetch. Any exception it throws goes to the catch below, where the
            // exception type decides whether the kids fallback is tried.
            val streamInfo = StreamInfo.getInfo(resolvedUrl)

            // Streams carrying audio and video together come first with isVideoOnly false, then
            // the video-only ones. A null list from NewPipe counts as empty, a missing resolution
            // becomes "unknown" and a missing format becomes "mp4".
            val videoStreams = (streamInfo.videoStreams ?: emptyList()).map { stream ->
                VideoStreamRef(
                    url = stream.content,
                    quality = stream.resolution ?: "unknown",
                    format = stream.format?.name ?: "mp4",
                    isVideoOnly = false,
                    height = stream.height,
                    width = stream.width
                )
            } + (streamInfo.videoOnlyStreams ?: emptyList()).map { stream ->
                VideoStreamRef(
                    url = stream.content,
                    quality = stream.resolution ?: "unknown",
                    format = stream.format?.name ?: "mp4",
                    isVideoOnly = true,
                    height = stream.height,
                    width = stream.width
                )
            }

            // Both bitrate and averageBitrate are filled from NewPipe's averageBitrate, and a
            // missing format defaults to "m4a".
            val audioStreams = (streamInfo.audioStreams ?: emptyList()).map { stream ->
                AudioStreamRef(
                    url = stream.content,
                    bitrate = stream.averageBitrate,
                    format = stream.format?.name ?: "m4a",
                    averageBitrate = stream.averageBitrate
                )
            }

            // videoId prefers NewPipe's own id and falls back to the caller's input. channelId
            // holds the uploader URL, not a bare channel ID. isShort is a duration test only: 45 s
            // gives true, while 0 s or 61 s gives false. Only the first avatar and the first
            // thumbnail are kept.
            val details = StreamDetails(
                videoId = YouTubeDataApi.videoIdOf(streamInfo.id ?: urlOrId),
                url = streamInfo.url ?: resolvedUrl,
                title = streamInfo.name ?: "",
                channelId = streamInfo.uploaderUrl,
                channelName = streamInfo.uploaderName,
                channelAvatarUrl = streamInfo.uploaderAvatars?.firstOrNull()?.url,
                thumbnailUrl = streamInfo.thumbnails?.firstOrNull()?.url,
                durationSeconds = streamInfo.duration,
                description = streamInfo.description?.content,
                videoStreams = videoStreams,
                audioStreams = audioStreams,
                isLive = streamInfo.streamType == StreamType.LIVE_STREAM,
                isShort = streamInfo.duration in 1..60,
                tags = streamInfo.tags?.filterNotNull() ?: emptyList(),
                category = streamInfo.category,
                ageLimit = streamInfo.ageLimit
            )
            Result.success(details)
        } catch (e: Exception) {
            // Content reported unavailable (but not age-restricted or private):
            // try the kids client fallback before giving up.
            if (e is ContentNotAvailableException &&
                e !is AgeRestrictedContentException &&
                e !is PrivateContentException
            ) {
                // The ID comes from the caller's input, because no StreamInfo was obtained.
                val videoId = YouTubeDataApi.videoIdOf(urlOrId)
                // The inner catch takes any Throwable, so any failure in the fallback ends in
                // returning the original NewPipe error.
                try {
                    val stream = KidsClientFallback.fetch(videoId, localization, contentCountry)
                    return@withContext Result.success(stream)
                } catch (kidsErr: Throwable) {
                    // The message is cut to 120 characters before logging, and a null message logs
                    // as "null".
                    val errInfo = kidsErr.message?.take(120)
                    AppLog.w("HisnKidsClient", "KidsClientFallback failed for $urlOrId: $errInfo")
                }
            }
            // Reached for every other exception and after a failed fallback. The caller sees the
            // NewPipe exception, never the fallback's error.
            Result.failure(e)
        }
    }

    override suspend fun searchVideos(query: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val service = ServiceList.YouTube
            val searchExtractor = service.getSearchExtractor(query)
            // fetchPage must run before initialPage is read. Only this first page is used and no
            // search cursor is kept.
            searchExtractor.fetchPage()
            val items = searchExtractor.initialPage.items

            // Channels, playlists and other non-stream items are dropped, and a missing item URL
            // becomes an empty string.
            val results = items.filterIsInstance<StreamInfoItem>().map { item ->
                VideoSummary(
                    id = YouTubeDataApi.videoIdOf(item.url ?: ""),
                    title = item.name ?: "",
                    channelId = item.uploaderUrl,
                    channelName = item.uploaderName,
                    thumbnailUrl = item.thumbnails?.firstOrNull()?.url,
                    durationSeconds = item.duration,
                    url = item.url ?: ""
                )
            }
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * True only while the cursor left by the last channel load or next-page call points at another
     * page.
     */
    override fun hasChannelVideosNextPage(): Boolean = lastChannelNextPage != null

    override suspend fun getChannelVideos(channelUrlOrId: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            // Handles, UC channel IDs and bare names all become channel URLs; see
            // normalizeChannelUrl.
            val resolvedUrl = normalizeChannelUrl(channelUrlOrId)
            val channelInfo = ChannelInfo.getInfo(resolvedUrl)
            val tabs = channelInfo.tabs

            // Prefer the "Videos" tab if available
            val videoTab = tabs?.firstOrNull {
                // A tab qualifies if a content filter contains "video" or its URL contains
                // "videos". The first-tab fallback may hold non-stream items, which the stream-item
                // filter below then drops.
                it.contentFilters?.any { f -> f.contains("video", ignoreCase = true) } == true ||
                it.url.contains("videos", ignoreCase = true)
            } ?: tabs?.firstOrNull()  // fall back to first tab

            val relatedItems: List<InfoItem>
            if (videoTab != null) {
                // A second network request, for the chosen tab's first page.
                val tabInfo = ChannelTabInfo.getInfo(ServiceList.YouTube, videoTab)
                relatedItems = tabInfo.relatedItems
                // Every successful load replaces the cursor, so paging continues the most recently
                // loaded channel. The handler is written before the page in two separate volatile
                // writes, not as one atomic update.
                lastChannelTabHandler = videoTab
                lastChannelNextPage = tabInfo.nextPage
            } else {
                // With no tabs the cursor is cleared, so hasChannelVideosNextPage returns false
                // and next-page calls return an empty list.
                relatedItems = emptyList()
                lastChannelTabHandler = null
                lastChannelNextPage = null
            }

            val results = relatedItems.filterIsInstance<StreamInfoItem>().map { item ->
                VideoSummary(
                    id = YouTubeDataApi.videoIdOf(item.url ?: ""),
                    title = item.name ?: "",
                    channelId = item.uploaderUrl,
                    channelName = item.uploaderName,
                    thumbnailUrl = item.thumbnails?.firstOrNull()?.url,
                    durationSeconds = item.duration,
                    url = item.url ?: ""
                )
            }
            Result.success(results)
        } catch (e: Exception) {
            // When loading fails, the cursor fields keep whatever the previous load set.
            Result.failure(e)
        }
    }

    override suspend fun getChannelVideosNextPage(): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            // Both fields are copied once, so the null check and the request use the same pair
            // even if another load changes the fields meanwhile.
            val tabHandler = lastChannelTabHandler
            val page = lastChannelNextPage
            if (tabHandler == null || page == null) {
                // Having no cursor counts as a success with no items, not as a failure.
                return@withContext Result.success(emptyList())
            }
            val moreInfo = ChannelTabInfo.getMoreItems(ServiceList.YouTube, tabHandler, page)
            // Advancing the cursor here means a null next page ends paging:
            // hasChannelVideosNextPage turns false and later calls return an empty list.
            // Only if no other load moved the cursor meanwhile (another channel, or an overlapping page).
            if (lastChannelNextPage === page) lastChannelNextPage = moreInfo.nextPage

            val results = moreInfo.items.filterIsInstance<StreamInfoItem>().map { item ->
                VideoSummary(
                    id = YouTubeDataApi.videoIdOf(item.url ?: ""),
                    title = item.name ?: "",
                    channelId = item.uploaderUrl,
                    channelName = item.uploaderName,
                    thumbnailUrl = item.thumbnails?.firstOrNull()?.url,
                    durationSeconds = item.duration,
                    url = item.url ?: ""
                )
            }
            Result.success(results)
        } catch (e: Exception) {
            // On failure the cursor is not advanced, so a retry asks for the same page.
            Result.failure(e)
        }
    }

    override suspend fun getRelatedVideos(videoUrlOrId: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val resolvedUrl = normalizeYouTubeUrl(videoUrlOrId)
            // Fetches the whole stream page again just for its related list. Nothing is reused
            // from getStreamInfo.
            val streamInfo = StreamInfo.getInfo(resolvedUrl)
            val related = streamInfo.relatedItems
            // Only related videos are kept, and related playlists or channels are dropped.
            val results = related.filterIsInstance<StreamInfoItem>().map { item ->
                VideoSummary(
                    id = YouTubeDataApi.videoIdOf(item.url ?: ""),
                    title = item.name ?: "",
                    channelId = item.uploaderUrl,
                    channelName = item.uploaderName,
                    thumbnailUrl = item.thumbnails?.firstOrNull()?.url,
                    durationSeconds = item.duration,
                    url = item.url ?: ""
                )
            }
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getChannelInfo(channelUrlOrId: String): Result<ChannelDetails> = withContext(Dispatchers.IO) {
        try {
            val resolvedUrl = normalizeChannelUrl(channelUrlOrId)
            val channelInfo = ChannelInfo.getInfo(resolvedUrl)
            // A missing id falls back to the resolved URL and a missing name to an empty string.
            // Only the first avatar and the first banner are kept.
            val details = ChannelDetails(
                id = channelInfo.id ?: resolvedUrl,
                name = channelInfo.name ?: "",
                avatarUrl = channelInfo.avatars?.firstOrNull()?.url,
                bannerUrl = channelInfo.banners?.firstOrNull()?.url,
                description = channelInfo.description,
                subscriberCount = channelInfo.subscriberCount
            )
            Result.success(details)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private fun normalizeYouTubeUrl(input: String): String {
        val trimmed = input.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else if (trimmed.length == 11 && !trimmed.contains("/")) {
            // Bare video ID
            "https://www.youtube.com/watch?v=$trimmed"
        } else {
            "https://www.youtube.com/watch?v=$trimmed"
        }
    }

    private fun normalizeChannelUrl(input: String): String {
        // Trimming first lets pasted input with spaces still match the prefix and length tests.
        val trimmed = input.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else if (trimmed.startsWith("@")) {
            "https://www.youtube.com/$trimmed"
        } else if (trimmed.startsWith("UC") && trimmed.length == 24) {
            "https://www.youtube.com/channel/$trimmed"
        } else {
            "https://www.youtube.com/@$trimmed"
        }
    }

    /**
     * The flag lives in the companion, so every instance shares it.
     */
    companion object {
        @Volatile
        private var initialized = false

        private fun ensureInitialized(
            downloader: OkHttpDownloader,
            localization: Localization,
            contentCountry: ContentCountry,
        ) {
            // The second check inside the lock stops two threads that both passed the outer check
            // from initializing twice. @Volatile makes the flag written inside the lock visible to
            // threads that skip the lock.
            if (!initialized) {
                synchronized(NewPipeVideoPlatformRepository::class.java) {
                    if (!initialized) {
                        // NewPipe keeps these settings globally, so they apply to the calls of
                        // every instance.
                        NewPipe.init(downloader, localization, contentCountry)
                        // Set only after init returns. If init throws, the flag stays false and
                        // the next constructor tries again.
                        initialized = true
                    }
                }
            }
        }
    }
}
