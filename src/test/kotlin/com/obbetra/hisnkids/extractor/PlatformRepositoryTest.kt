/*
 * Checks the video platform layer against the local platform reached through
 * TestSupport.platform(): search, stream details and their formats, channel paging and lookup,
 * related videos, the kids-client fallback, YouTubeDataApi flags and the downloader's host
 * rewrite. Repository calls return a Kotlin Result, so the tests read getOrThrow, isFailure or
 * exceptionOrNull, while KidsClientFallback.fetch throws instead. Channel paging relies on state
 * the repository keeps between calls, so getChannelVideos must come before
 * hasChannelVideosNextPage and getChannelVideosNextPage. Each test starts from the platform setup
 * and ends by resetting the app singletons.
 */
package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/** NewPipeVideoPlatformRepository and YouTubeDataApi against the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlatformRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh repository and, with
     * it, fresh channel paging state.
     */
    private val repo = NewPipeVideoPlatformRepository()
    private val rawdaChannel = "https://www.youtube.com/channel/UCAnasheedRawdaxxxxxxxxx"

    /**
     * Runs before every test; the same call later supplies url(), the base that stream URLs and
     * rewritten requests are checked against.
     */
    @Before fun platform() { TestSupport.platform() }

    /**
     * Resets the app-wide singletons so that state held in them does not carry into the next test.
     */
    @After fun tearDown() = TestSupport.resetAppSingletons()

    @Test fun searchReturnsTheCatalogueVideosThatMatch() = runBlocking {
        val results = repo.search("أناشيد الروضة").getOrThrow()
        assertEquals(6, results.size)
        assertEquals("Z1BCujX3pw8", results.first { it.title.startsWith("أنشودة الحروف") }.id)
        val top = results.first()
        assertEquals(rawdaChannel, top.channelId)
        assertEquals("أناشيد الروضة", top.channelName)
        // A query that matches nothing is a successful empty list, not a failure.
        assertTrue(repo.search("zzzz qqqq").getOrThrow().isEmpty())
    }

    @Test fun streamDetailsCarryTheStandInFormats() = runBlocking {
        val d = repo.getStreamDetails("sIgHr000002").getOrThrow()
        assertEquals("sIgHr000002", d.videoId)
        assertEquals("قصص أطفال قصيرة: الأرنب والسلحفاة", d.title)
        assertEquals("عالم الصغار", d.channelName)
        assertEquals(420L, d.durationSeconds)
        assertEquals(listOf(360, 720), d.videoStreams.map { it.height })
        // Every stream carries audio and video together and points under the platform's /media/
        // path.
        assertTrue(d.videoStreams.all { !it.isVideoOnly && it.url.startsWith(TestSupport.platform().url() + "/media/") })
        assertEquals("MPEG-4", d.videoStreams.first().format)
        assertEquals("m4a", d.findBestAudioStream()?.format)
        // With heights 360 and 720 and a cap of 480, the stream returned is 360, because 720 is
        // over the cap.
        assertEquals(360, d.findBestProgressiveVideoStream(480)?.height)
        assertTrue(d.tags.contains("قصص"))
        assertFalse(d.isShort || d.isLive)
        // The short, live and age-limit flags each come from their own catalogue entries.
        assertTrue(repo.getStreamDetails("mIx00000003").getOrThrow().isShort)
        assertTrue(repo.getStreamDetails("mIx00000004").getOrThrow().isLive)
        assertEquals(18, repo.getStreamDetails("mIx00000005").getOrThrow().ageLimit)
    }

    @Test fun channelListsItsVideosAndPagesToTheEnd() = runBlocking {
        val first = repo.getChannelVideos(rawdaChannel).getOrThrow()
        assertEquals(5, first.size)
        val seen = first.map { it.id }.toMutableList()
        var pages = 1
        // hasChannelVideosNextPage reads the cursor left by the previous call, so the loop moves
        // forward only through the repository's own page state.
        while (repo.hasChannelVideosNextPage()) {
            seen += repo.getChannelVideosNextPage().getOrThrow().map { it.id }
            pages++
        }
        assertEquals(3, pages)
        // Five ids on the first page and twelve distinct ids over three pages, so the two later
        // pages hold seven between them.
        assertEquals(12, seen.distinct().size)
        // Asking past the last page gives an empty success rather than a failure.
        assertTrue(repo.getChannelVideosNextPage().getOrThrow().isEmpty())

        // A handle resolves to the channel's UC id, which is the channel the search results point
        // at.
        val info = repo.getChannelInfo("@anasheed-rawda").getOrThrow()
        assertEquals("UCAnasheedRawdaxxxxxxxxx", info.id)
        assertEquals("أناشيد الروضة", info.name)
        assertEquals(120_000L, info.subscriberCount)
        // An unknown handle and an unknown id both fail, and the id lookup carries
        // ContentNotAvailableException as the Result's exception.
        assertTrue(repo.getChannelVideos("@no-such-channel").isFailure)
        assertTrue(repo.getChannelInfo("UCnoSuchChannelxxxxxxxxx").exceptionOrNull() is ContentNotAvailableException)
    }

    @Test fun relatedVideosComeFromTheSameChannel() = runBlocking {
        val related = repo.getRelatedVideos("https://www.youtube.com/watch?v=uLoOm000001").getOrThrow()
        // The given video is left out, and the rest of its channel follows in id order.
        assertEquals(listOf("uLoOm000002", "uLoOm000003", "uLoOm000004", "uLoOm000005"), related.map { it.id })
    }

    @Test fun kidsClientServesAVideoTheNormalPlayerRefuses() = runBlocking {
        // The repository still returns full details for this id, with two streams and the channel
        // URL.
        val d = repo.getStreamDetails("k2qgadSvNyU").getOrThrow()
        assertEquals("تعليم أصوات الحيوانات وأسمائها للأطفال الصغار", d.title)
        assertEquals(2, d.videoStreams.size)
        assertEquals("https://www.youtube.com/channel/UCAlamAlSigharxxxxxxxxxx", d.channelId)
        // Unlike the repository, the fallback throws instead of returning a Result, so runCatching
        // is needed to capture its ContentNotAvailableException.
        val direct = runCatching { KidsClientFallback.fetch("mIx00000007", org.schabi.newpipe.extractor.localization.Localization("ar", "SA"),
            org.schabi.newpipe.extractor.localization.ContentCountry("SA")) }
        assertTrue(direct.exceptionOrNull() is ContentNotAvailableException)
    }

    @Test fun unavailableVideoReportsUnavailable() = runBlocking {
        val error = repo.getStreamDetails("mIx00000007").exceptionOrNull()
        assertTrue("$error", error is ContentNotAvailableException)
        // The message has to say the video is unavailable; the exception type alone is not enough.
        assertTrue(error!!.message!!.contains("unavailable"))
    }

    @Test fun dataApiFlagsAgeRestrictionAndMadeForKids() = runBlocking {
        val ids = listOf("mIx00000005", "mIx00000006", "sIgHr000003", "notInCatalog")
        // The configured key is saved so it can be restored in finally. Blanking it makes the API
        // report itself unconfigured, and flagsFor then returns an empty map.
        val key = System.getProperty("hisn.youtube.apiKey")
        System.setProperty("hisn.youtube.apiKey", "")
        try {
            assertFalse(YouTubeDataApi.isConfigured())
            assertTrue(YouTubeDataApi.flagsFor(ids).isEmpty())
        } finally {
            System.setProperty("hisn.youtube.apiKey", key)
        }
        // With the key restored, flagsFor returns a VideoFlags for each id the API knows, and ids
        // it does not know are simply absent.
        val flags = YouTubeDataApi.flagsFor(ids)
        assertEquals(VideoFlags(madeForKids = true, ageRestricted = true), flags["mIx00000005"])
        assertEquals(VideoFlags(madeForKids = false, ageRestricted = false), flags["mIx00000006"])
        assertEquals(VideoFlags(madeForKids = true, ageRestricted = false), flags["sIgHr000003"])
        assertFalse("notInCatalog" in flags)
        // flagsFor also fills the cache that cached reads from.
        assertEquals(flags["mIx00000006"], YouTubeDataApi.cached("mIx00000006"))
        // videoIdOf drops the query of a short youtu.be link and takes the id from a /shorts/
        // path.
        assertEquals("dQw4w9WgXcQ", YouTubeDataApi.videoIdOf("https://youtu.be/dQw4w9WgXcQ?t=3"))
        assertEquals("dQw4w9WgXcQ", YouTubeDataApi.videoIdOf("https://www.youtube.com/shorts/dQw4w9WgXcQ"))
    }

    @Test fun settingRedirectsOnlyPlatformHosts() {
        val base = TestSupport.platform().url()
        // Platform hosts, googlevideo media hosts included, keep their path and query but move to
        // the local base; any other host passes through unchanged.
        assertEquals("$base/youtubei/v1/player?prettyPrint=false", OkHttpDownloader.rewrite("https://www.youtube.com/youtubei/v1/player?prettyPrint=false"))
        assertEquals("$base/media/x/360", OkHttpDownloader.rewrite("https://rr1---sn.googlevideo.com/media/x/360"))
        assertEquals("https://example.org/a?b=1", OkHttpDownloader.rewrite("https://example.org/a?b=1"))
    }
}
