/*
 * Requests one video's player response from the youtubei player endpoint as the ANDROID_KIDS
 * client and converts it into a StreamDetails. fetch calls requestPlayer, which posts a JSON body
 * with client context through the downloader registered with NewPipe. It then throws
 * ContentNotAvailableException unless playabilityStatus is OK, streamingData exists and at least
 * one video stream was found. Every entry of formats and adaptiveFormats goes through
 * handleFormat, which appends to two lists owned by that one fetch call. Metadata comes from
 * videoDetails, with null, empty or zero defaults for absent fields.
 */
package com.obbetra.hisnkids.extractor

import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonWriter
import com.obbetra.hisnkids.extractor.model.AudioStreamRef
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import com.obbetra.hisnkids.util.AppLog
import java.io.IOException
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.utils.JsonUtils

/**
 * Fallback extractor that calls YouTube's internal `youtubei/v1/player` API
 * directly with the **ANDROID_KIDS** client.
 */
object KidsClientFallback {

    private const val TAG = "HisnKidsClient"

    /**
     * Fetch stream details for a video via ANDROID_KIDS. Throws on any failure.
     */
    @Throws(IOException::class, ParsingException::class, ReCaptchaException::class)
    fun fetch(
        videoId: String,
        localization: Localization,
        country: ContentCountry,
    ): StreamDetails {
        // Start time is used only for the elapsed time in the success log.
        val t0 = System.currentTimeMillis()

        val playerResponse = requestPlayer(videoId, localization, country)

        val playability = playerResponse.getObject("playabilityStatus")
            ?: throw ContentNotAvailableException("Missing playabilityStatus")
        val status = playability.getString("status")
        // The comparison ignores case, and a missing status is null, so it also fails and the
        // message shows "null".
        if (!"OK".equals(status, ignoreCase = true)) {
            val reason = playability.getString("reason") ?: "Unknown reason"
            throw ContentNotAvailableException("Kids client error: $status ($reason)")
        }

        val streamingData = playerResponse.getObject("streamingData")
            ?: throw ContentNotAvailableException("No streamingData returned")

        val videoStreams = ArrayList<VideoStreamRef>()
        val audioStreams = ArrayList<AudioStreamRef>()

        // Entries in formats carry audio and video together, so they are marked progressive;
        // entries that are not JSON objects are skipped, and a missing array adds nothing.
        streamingData.getArray("formats")?.forEach { obj ->
            if (obj is JsonObject) handleFormat(videoStreams, audioStreams, obj, progressive = true)
        }
        // Entries in adaptiveFormats become video-only video streams or separate audio streams.
        streamingData.getArray("adaptiveFormats")?.forEach { obj ->
            if (obj is JsonObject) handleFormat(videoStreams, audioStreams, obj, progressive = false)
        }

        // A response with only audio streams still fails here, while an empty audio list is
        // accepted.
        if (videoStreams.isEmpty()) {
            throw ContentNotAvailableException("Kids client returned no playable video streams")
        }

        val videoDetails = playerResponse.getObject("videoDetails") ?: JsonObject()
        // lengthSeconds arrives as a string; a missing or non-numeric value becomes 0.
        val lengthSeconds = videoDetails.getString("lengthSeconds")?.toLongOrNull() ?: 0L
        val channelId = videoDetails.getString("channelId")
        val title = videoDetails.getString("title").orEmpty()
        val channelName = videoDetails.getString("author").orEmpty()

        val elapsed = System.currentTimeMillis() - t0
        AppLog.i(TAG, "[$videoId] extracted via ${CLIENT_NAME} in ${elapsed}ms: " +
                "${videoStreams.size} video, ${audioStreams.size} audio")

        // isShort holds for 1 to 60 seconds inclusive: 60 gives true, while 61 and the 0 default
        // give false. A channel URL is built only when channelId is present.
        return StreamDetails(
            videoId = videoId,
            url = "https://www.youtube.com/watch?v=${videoId}",
            title = title,
            channelId = channelId?.let { "https://www.youtube.com/channel/${it}" },
            channelName = channelName,
            channelAvatarUrl = null,
            thumbnailUrl = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
            durationSeconds = lengthSeconds,
            description = videoDetails.getString("shortDescription"),
            videoStreams = videoStreams,
            audioStreams = audioStreams,
            isLive = videoDetails.getBoolean("isLive", false),
            isShort = lengthSeconds in 1L..60L,
            tags = videoDetails.getArray("keywords")?.filterIsInstance<String>() ?: emptyList(),
        )
    }

    private fun handleFormat(
        videoStreams: ArrayList<VideoStreamRef>,
        audioStreams: ArrayList<AudioStreamRef>,
        f: JsonObject,
        progressive: Boolean,
    ) {
        // Entries with no direct url or no mimeType are dropped silently.
        val url = f.getString("url") ?: return
        // Codec parameters are removed, so "video/mp4; codecs=..." becomes "video/mp4".
        val mime = f.getString("mimeType")?.substringBefore(';')?.trim() ?: return
        if (mime.startsWith("video/")) {
            // Any video subtype not containing webm is labelled MPEG-4.
            val fmt = if (mime.contains("webm")) "WebM" else "MPEG-4"
            // If qualityLabel is absent, the quality is built from height, and a missing height
            // gives "0p".
            videoStreams.add(
                VideoStreamRef(
                    url = url,
                    quality = f.getString("qualityLabel") ?: "${f.getInt("height")}p",
                    format = fmt,
                    isVideoOnly = !progressive,
                    height = f.getInt("height"),
                    width = f.getInt("width"),
                )
            )
        } else if (mime.startsWith("audio/")) {
            // averageBitrate is preferred and falls back to bitrate, or to 0 if both are absent.
            // The same value fills both bitrate fields.
            val bitrate = f.getInt("averageBitrate", f.getInt("bitrate"))
            val fmt = if (mime.contains("webm")) "WebMA" else "m4a"
            audioStreams.add(
                AudioStreamRef(
                    url = url,
                    averageBitrate = bitrate,
                    format = fmt,
                    bitrate = bitrate,
                )
            )
        }
    }

    @Throws(IOException::class, ParsingException::class, ReCaptchaException::class)
    private fun requestPlayer(
        videoId: String,
        localization: Localization,
        country: ContentCountry,
    ): JsonObject {
        // The body is {context:{client:{...}}, videoId, contentCheckOk, racyCheckOk}.
        val root = JsonObject()
        val context = JsonObject()
        val client = JsonObject()
        client.put("clientName", CLIENT_NAME)
        client.put("clientVersion", CLIENT_VERSION)
        // Blank language or country codes fall back to "ar" and "SA".
        client.put("hl", localization.languageCode.ifBlank { "ar" })
        client.put("gl", country.countryCode.ifBlank { "SA" })
        context.put("client", client)
        root.put("context", context)
        root.put("videoId", videoId)
        root.put("contentCheckOk", true)
        root.put("racyCheckOk", true)

        // The client headers repeat CLIENT_ID and CLIENT_VERSION, so the headers and the body
        // context name the same client.
        val headers = mapOf(
            "Content-Type" to listOf("application/json"),
            "User-Agent" to listOf("Mozilla/5.0 (Linux; Android 12; Pixel 6)"),
            "X-Youtube-Client-Name" to listOf(CLIENT_ID),
            "X-Youtube-Client-Version" to listOf(CLIENT_VERSION),
        )
        val body = JsonWriter.string(root).toByteArray(Charsets.UTF_8)

        val url = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
        val response = NewPipe.getDownloader()
            .postWithContentTypeJson(url, headers, body, localization)
        // Only the response body is parsed here, and the parsed object is returned to fetch for
        // checking.
        return JsonUtils.toJsonObject(response.responseBody())
    }

    /** ANDROID_KIDS client ID and identifiers used by the request. */
    const val CLIENT_NAME = "ANDROID_KIDS"
    /**
     * CLIENT_ID is sent in the X-Youtube-Client-Name header, while CLIENT_NAME goes into the body.
     */
    const val CLIENT_ID = "93"
    const val CLIENT_VERSION = "8.15.0"
}
