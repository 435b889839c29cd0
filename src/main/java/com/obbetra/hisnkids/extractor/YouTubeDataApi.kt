package com.obbetra.hisnkids.extractor

import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonParser
import com.obbetra.hisnkids.util.AppLog
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The platform's Data API, used only for each video's made-for-kids and age-restriction status.
 * Its key comes from the `hisn.youtube.apiKey` setting, empty by default; without a key no
 * lookup is made and every flag stays unknown.
 */
object YouTubeDataApi {
    private const val TAG = "HisnApi"
    private const val BATCH = 50
    private val cache = ConcurrentHashMap<String, VideoFlags>()
    private val client = OkHttpClient.Builder().readTimeout(15, TimeUnit.SECONDS).build()
    private val idPattern = Regex("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})")

    private fun apiKey(): String = System.getProperty("hisn.youtube.apiKey").orEmpty()

    fun isConfigured(): Boolean = apiKey().isNotBlank()

    /** The 11-character id in a watch, short or share URL; anything else is returned trimmed. */
    fun videoIdOf(urlOrId: String): String =
        idPattern.find(urlOrId)?.groupValues?.get(1) ?: urlOrId.trim()

    /** Flags fetched earlier for this video, if any. */
    fun cached(videoId: String): VideoFlags? = cache[videoId]

    /**
     * Flags for [ids], looked up in batches of 50 and cached. Ids the API does not know, and every
     * id when the key is missing or a lookup fails, are absent from the map.
     */
    suspend fun flagsFor(ids: List<String>): Map<String, VideoFlags> = withContext(Dispatchers.IO) {
        val missing = ids.distinct().filter { !cache.containsKey(it) }
        if (isConfigured()) {
            for (chunk in missing.chunked(BATCH)) {
                try {
                    fetch(chunk)
                } catch (t: Throwable) {
                    AppLog.w(TAG, "status lookup failed: ${t.message}")
                }
            }
        }
        ids.mapNotNull { id -> cache[id]?.let { id to it } }.toMap()
    }

    private fun fetch(ids: List<String>) {
        val url = OkHttpDownloader.rewrite(
            "https://www.googleapis.com/youtube/v3/videos?part=status,contentDetails" +
                "&id=${URLEncoder.encode(ids.joinToString(","), "UTF-8")}&key=${URLEncoder.encode(apiKey(), "UTF-8")}"
        )
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val root = JsonParser.`object`().from(response.body?.string().orEmpty())
            root.getArray("items")?.filterIsInstance<JsonObject>()?.forEach { item ->
                val status = item.getObject("status")
                val rating = item.getObject("contentDetails")?.getObject("contentRating")
                cache[item.getString("id")] = VideoFlags(
                    madeForKids = if (status?.has("madeForKids") == true) status.getBoolean("madeForKids") else null,
                    ageRestricted = rating?.getString("ytRating") == "ytAgeRestricted"
                )
            }
        }
    }
}
