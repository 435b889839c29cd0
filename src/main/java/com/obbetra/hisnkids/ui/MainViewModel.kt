/*
 * Drives the child-facing screens: navigation, home feed, search, channel pages, the player and
 * favorites are held as StateFlows and filled from the video repository after passing the content
 * policy, the safety classifier, the recommendation engine and YouTube Data API flags. Home,
 * channel and search lists all pass a title and channel preview check, engine filtering and flag
 * refinement. Home candidates also have their streams resolved and judged by verdictFor, and
 * accepted streams go into a 20-minute cache. Opening a video runs the policy first;
 * loadStreamDetails then resolves the stream from the offline store, the cache or the network and
 * applies verdictFor again before publishing it. Home, search, channel and stream loads are kept
 * in Job fields so that a newer load can cancel the one it replaces.
 */
package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.VideoFlags
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.YouTubeDataApi
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.util.AppLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/**
 * State is exposed to the UI only as read-only StateFlows backed by private MutableStateFlows. All
 * background work runs in viewModelScope, so it stops when the ViewModel is cleared.
 */
class MainViewModel(
    val modeManager: KidsModeManager,
    val contentPolicy: KidsContentPolicy,
    val videoRepository: VideoPlatformRepository,
    val recommendationEngine: KidsRecommendationEngine,
    val watchTimeManager: WatchTimeManager,
    val offlineVideoManager: OfflineVideoManager
) : ViewModel() {

    /**
     * Starts on ChildMain; the onboarding collector in init switches it to Onboarding when setup
     * is still required.
     */
    private val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.ChildMain)
    val currentScreen: StateFlow<CurrentScreen> = _currentScreen.asStateFlow()

    private val _currentChildTab = MutableStateFlow(ChildTab.HOME)
    val currentChildTab: StateFlow<ChildTab> = _currentChildTab.asStateFlow()

    // Home feed states
    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val homeVideos: StateFlow<List<VideoSummary>> = _homeVideos.asStateFlow()

    /**
     * Starts true so the home screen shows a loading state until the first activeProfile emission
     * either starts loadHomeFeed or installs the fallback seeds.
     */
    private val _isLoadingHome = MutableStateFlow(true)
    val isLoadingHome: StateFlow<Boolean> = _isLoadingHome.asStateFlow()
    /**
     * Null means no error. A hard failure in loadHomeFeed sets a fixed user-facing message, and
     * the next loadHomeFeed clears it.
     */
    private val _homeErrorMessage = MutableStateFlow<String?>(null)
    val homeErrorMessage: StateFlow<String?> = _homeErrorMessage.asStateFlow()

    private val _searchResults = MutableStateFlow<List<VideoSummary>>(emptyList())
    val searchResults: StateFlow<List<VideoSummary>> = _searchResults.asStateFlow()

    /**
     * True while a search job runs; the search job's finally block resets it, even after an early
     * return or a failure.
     */
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    // Extracted Video details states
    private val _selectedStreamDetails = MutableStateFlow<StreamDetails?>(null)
    val selectedStreamDetails: StateFlow<StreamDetails?> = _selectedStreamDetails.asStateFlow()

    // Stream resolution state machine:
    //   selectedStreamDetails == null && no flag set -> loading
    //   streamUnavailable -> the video itself can't play
    //   streamLoadFailed  -> retryable failure
    //   streamBlocked     -> rejected by the play-time safety check
    private val _streamLoadFailed = MutableStateFlow(false)
    val streamLoadFailed: StateFlow<Boolean> = _streamLoadFailed.asStateFlow()
    private val _streamUnavailable = MutableStateFlow(false)
    val streamUnavailable: StateFlow<Boolean> = _streamUnavailable.asStateFlow()
    private val _streamBlocked = MutableStateFlow(false)
    val streamBlocked: StateFlow<Boolean> = _streamBlocked.asStateFlow()
    /**
     * The single in-flight stream resolution. loadStreamDetails and selectVideo cancel it, so
     * results for an earlier video can never land after a newer one is chosen.
     */
    private var streamJob: Job? = null

    // Short-lived stream cache (videoId -> time resolved, stream details), filled by
    // verification and by playback.
    internal val streamCache = ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
    /**
     * 20 * 60,000 ms = 1,200,000 ms, so a cached stream stays usable for 20 minutes.
     */
    private val STREAM_CACHE_MS = 20 * 60_000L

    /**
     * Returns the details only while the entry is younger than STREAM_CACHE_MS. For example, an
     * entry stored at time T is returned at T+19 min and ignored at T+20 min. Expired entries are
     * not removed here; they stay in the map until the same id is written again.
     */
    internal fun cachedStream(id: String): StreamDetails? =
        streamCache[id]?.takeIf { System.currentTimeMillis() - it.first < STREAM_CACHE_MS }?.second

    /** Errors that mean the video itself cannot play - no retries. */
    internal fun isUnavailable(t: Throwable?): Boolean = when (t) {
        is ContentNotAvailableException -> true
        else -> false
    }

    /**
     * Placeholder verdict used before any video is selected; selectVideo and the allow and block
     * actions overwrite it.
     */
    private val _currentEvaluation = MutableStateFlow<ContentEvaluation>(
        ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
    )
    val currentEvaluation: StateFlow<ContentEvaluation> = _currentEvaluation.asStateFlow()

    /**
     * Favorite state of the video in the player; selectVideo reads it from the DAO and
     * toggleFavorite sets it from the manager's result.
     */
    private val _isCurrentFavorite = MutableStateFlow(false)
    val isCurrentFavorite: StateFlow<Boolean> = _isCurrentFavorite.asStateFlow()

    /**
     * Shared straight from the mode manager, so every collector here and the verdict checks read
     * the same current profile.
     */
    val activeProfile = modeManager.activeProfile
    val isOnboardingRequired = modeManager.isOnboardingRequired

    /**
     * flatMapLatest drops the previous child's DAO query whenever the profile changes and emits an
     * empty list when no profile is active. WhileSubscribed(5000) keeps the upstream alive for 5 s
     * after the last collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val favorites: StateFlow<List<FavoriteVideo>> = activeProfile.flatMapLatest { profile ->
        if (profile != null) {
            modeManager.database.favoriteVideoDao().getFavoritesForChild(profile.id)
        } else {
            flowOf(emptyList())
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Home feed discovery: the built-in query pool per age group rotates across "pages"
    // so each load fetches new videos. Results are filtered, ranked and verified.
    private var feedQueries: List<String> = emptyList()
    /**
     * Position in feedQueries of the next unused query; fetchFeedBatch advances it and wraps it to
     * 0.
     */
    private var feedQueryIndex = 0
    /**
     * Number of times the query pool has wrapped during the current feed load; it picks the suffix
     * appended to queries.
     */
    private var feedCycle = 0
    private var homeJob: Job? = null
    private var searchJob: Job? = null
    private var moreJob: Job? = null
    /**
     * Ids already handed out during the current feed load. It deduplicates across queries and
     * batches, and loadHomeFeed clears it.
     */
    private val feedSeen = HashSet<String>()

    /**
     * True while loadMoreHome appends a page. loadHomeFeed also resets it because it cancels
     * moreJob.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Shared by openChannel and loadMoreChannelVideos, so opening a channel cancels both a first
     * load and a page load still running.
     */
    private var channelJob: Job? = null

    /**
     * Accumulated list for the open channel page: openChannel replaces it and each page load
     * appends to it.
     */
    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val channelVideos: StateFlow<List<VideoSummary>> = _channelVideos.asStateFlow()
    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel.asStateFlow()

    // Where to return to when the player closes (channel page or offline library).
    private var playerReturnScreen: CurrentScreen = CurrentScreen.ChildMain

    /**
     * Separate from isLoadingChannel so that paging can show its own indicator and both loads can
     * guard against each other.
     */
    private val _isLoadingMoreChannel = MutableStateFlow(false)
    val isLoadingMoreChannel: StateFlow<Boolean> = _isLoadingMoreChannel.asStateFlow()

    /**
     * Offline library list shared while the UI collects it, with an empty list until the manager's
     * flow emits.
     */
    val offlineVideos: StateFlow<List<OfflineVideo>> = offlineVideoManager.allOfflineVideos.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * A null total from the manager is shown as 0 bytes.
     */
    val totalStorageUsed: StateFlow<Long> = offlineVideoManager.totalStorageUsed.map { it ?: 0L }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    /**
     * Passed through from the manager without stateIn, so its sharing is whatever the manager's
     * flow does.
     */
    val downloadProgress: StateFlow<Map<String, Float>> = offlineVideoManager.downloadsInProgress

    /**
     * Three long-lived collectors start here: onboarding routing, feed reloads on profile change,
     * and the periodic watch-time refresh.
     */
    init {
        viewModelScope.launch {
            // Moves to Onboarding when setup is required. Once it isn't, only an Onboarding screen
            // is replaced, so a parent or player screen is never reset by this flow.
            isOnboardingRequired.collect { required ->
                if (required) {
                    _currentScreen.value = CurrentScreen.Onboarding
                } else {
                    if (_currentScreen.value == CurrentScreen.Onboarding) {
                        _currentScreen.value = CurrentScreen.ChildMain
                    }
                }
            }
        }
        
        viewModelScope.launch {
            // StateFlow skips equal consecutive values, so the feed reloads only when the profile
            // value changes. With no profile, the static seeds are shown and loading ends at once.
            activeProfile.collect { profile ->
                if (profile != null) {
                    loadHomeFeed(profile)
                } else {
                    _homeVideos.value = getFallbackSafeSeeds()
                    _isLoadingHome.value = false
                }
            }
        }

        // Refresh the active profile's watch-time usage every minute.
        viewModelScope.launch {
            // Runs until the scope is cancelled. The first refresh happens 60 s after creation,
            // not immediately.
            while (isActive) {
                delay(60_000)
                watchTimeManager.refreshUsage(activeProfile.value)
            }
        }
    }

    // ==============================================================================
    // EVALUATION
    // ==============================================================================

    /** Verdict for a video that is about to play. */
    internal fun verdictFor(
        videoId: String,
        d: StreamDetails,
        flags: VideoFlags? = YouTubeDataApi.cached(videoId)
    ): ContentSafetyClassifier.Verdict {
        // Checks run in a fixed order. Parent mode or an offline copy allows at once. Profile
        // allow-lists come next and beat the Shorts, Live and classifier rules. With no profile,
        // the classifier uses AGE_6_8.
        if (modeManager.isParentMode || d.category == "Offline") return ContentSafetyClassifier.Verdict(true)
        // profile rules win over automatic classification
        val p = activeProfile.value
        // A video id in allowedVideos, or a non-null channel id in allowedChannels, overrides
        // every later rule.
        if (p != null && (videoId in p.allowedVideos ||
                (d.channelId != null && d.channelId in p.allowedChannels))
        ) return ContentSafetyClassifier.Verdict(true)
        // Shorts and live streams are blocked unless the profile explicitly sets the flag to true;
        // with no profile both are blocked.
        if (d.isShort && p?.allowShorts != true) return ContentSafetyClassifier.Verdict(false, "short video")
        if (d.isLive && p?.allowLive != true) return ContentSafetyClassifier.Verdict(false, "live stream")
        // The flags default to the Data API cache entry for this id. When no entry exists,
        // madeForKids is passed as null and ytAgeRestricted as false.
        return ContentSafetyClassifier.classify(
            level = p?.ageGroup ?: AgeGroup.AGE_6_8,
            title = d.title,
            channel = d.channelName,
            tags = d.tags,
            description = d.description,
            ageLimit = d.ageLimit,
            madeForKids = flags?.madeForKids,
            ytAgeRestricted = flags?.ageRestricted == true,
            requireMadeForKids = modeManager.parentSettings.value.requireMadeForKids
        )
    }

    /** Verify candidates with the exact play-time rules + stream warm-up (one pass). */
    private suspend fun verifyCandidates(videosIn: List<VideoSummary>): List<VideoSummary> {
        // In parent mode no flags are fetched. Every lookup below then yields null, so no video is
        // dropped by the flag filter.
        val flags = if (modeManager.isParentMode) emptyMap() else
            YouTubeDataApi.flagsFor(videosIn.map { it.id })
        val requireMfk = modeManager.parentSettings.value.requireMadeForKids
        val prof = activeProfile.value

        // Age-restricted videos are always excluded. When the require-made-for-kids
        // toggle is on, videos that YouTube flags as not made-for-kids are excluded too,
        // unless the profile allows the video or its channel.
        val videos = videosIn.filter { v ->
            val f = flags[v.id]
            // Same allow-list exemption as verdictFor, applied only to the made-for-kids rule.
            // Age-restricted videos are dropped even when allowed.
            val allowedByRule = prof != null && (v.id in prof.allowedVideos ||
                (v.channelId != null && v.channelId in prof.allowedChannels))
            val restricted = f?.ageRestricted == true
            // For example, with the toggle on, a video flagged madeForKids=false is dropped unless
            // it is allowed by rule. A video with no flags (null) is kept and left to the stream
            // check.
            val notMfk = requireMfk && !allowedByRule && f?.madeForKids == false
            !(restricted || notMfk)
        }
        // Logs how many candidates the flag filter removed.
        if (videos.size != videosIn.size) {
            AppLog.i("HisnSafety", "dropped ${videosIn.size - videos.size} (age-restricted or not made-for-kids)")
        }
        // Observability: quantify what the Data API confirmed (visible in the app log)
        val mfkCount = videos.count { flags[it.id]?.madeForKids == true }
        AppLog.i("HisnApi", "batch ${videos.size}: $mfkCount made-for-kids, api=${if (YouTubeDataApi.isConfigured()) "on" else "off"}")
        // Fan out: verify + warm every candidate concurrently (bounded parallelism).
        return coroutineScope {
            // At most 8 getStreamDetails calls run at once; the rest of the async tasks wait for a
            // permit on the IO dispatcher.
            val gate = Semaphore(8)
            // One deferred Boolean per video, in the same order as videos, meaning accepted or
            // rejected.
            val ok = videos.map { v ->
                async(Dispatchers.IO) {
                    gate.withPermit {
                        try {
                            // A failed result rejects the video; the error is logged and not
                            // rethrown.
                            val res = videoRepository.getStreamDetails(v.id)
                            if (res.isFailure) { AppLog.i("HisnVerify", "FAIL ${v.id} ${res.exceptionOrNull()}"); return@withPermit false }
                            res.getOrNull()?.let { d ->
                                val verdict = verdictFor(v.id, d)
                                // Accepted details are cached with their resolve time, so tapping
                                // the video later hits cachedStream and skips the network.
                                if (verdict.allowed) { streamCache[v.id] = System.currentTimeMillis() to d; true }
                                else { AppLog.i("HisnVerify", "BLOCK ${v.id} ${verdict.reason}"); false }
                            } ?: false
                        } catch (e: CancellationException) { throw e }
                        catch (t: Throwable) { AppLog.i("HisnVerify", "FAIL ${v.id} $t"); false }
                    }
                }
            }
            // Awaits each deferred in input order, so the accepted list keeps the ranked order
            // regardless of which checks finish first. Every check catches its own errors, so one
            // bad video can't fail the batch.
            videos.filterIndexed { i, _ -> ok[i].await() }
        }.also { accepted ->
            AppLog.i("HisnVerify", "checked ${videos.size}: ${accepted.size} accepted, ${streamCache.size} cached")
        }
    }

    /**
     * Plain state setters; no loading is triggered by a tab or screen change alone.
     */
    fun setChildTab(tab: ChildTab) { _currentChildTab.value = tab }
    fun navigateTo(screen: CurrentScreen) { _currentScreen.value = screen }

    /**
     * The screen switches only after the manager finishes saving, so ChildMain never shows before
     * the profile exists.
     */
    fun completeOnboarding(pin: String, firstChild: ChildProfile) {
        viewModelScope.launch {
            modeManager.completeOnboarding(pin, firstChild)
            _currentScreen.value = CurrentScreen.ChildMain
        }
    }

    /**
     * Synchronous check. The screen changes only on a correct PIN, and the result is returned so
     * the UI can show an error.
     */
    fun enterParentMode(pinInput: String): Boolean {
        val verified = modeManager.enterParentMode(pinInput)
        if (verified) { _currentScreen.value = CurrentScreen.ParentDashboard }
        return verified
    }

    /**
     * Leaving parent mode always lands on ChildMain, whatever screen was open.
     */
    fun exitParentMode() {
        modeManager.exitToChildMode()
        _currentScreen.value = CurrentScreen.ChildMain
    }

    // ==============================================================================
    // HOME FEED
    // ==============================================================================

    // Discovery queries per age group.
    private fun queriesFor(level: AgeGroup): List<String> = when (level) {
        // Fixed per-age query pools of 18, 14 and 14 entries. With three queries per batch, the
        // 18-entry pool takes 6 batches before it wraps.
        AgeGroup.AGE_3_5 -> listOf(
            "أناشيد أطفال", "كرتون أطفال صغار", "تعليم الحروف للأطفال", "تعليم الأرقام للأطفال",
            "تعليم الألوان للأطفال", "قصص أطفال قصيرة", "أغاني أطفال بدون موسيقى",
            "أصوات الحيوانات للأطفال", "ألعاب تعليمية للأطفال", "رسم وتلوين للأطفال",
            "أناشيد الروضة للأطفال", "طيور بيبي بدون إيقاع", "قصص قبل النوم للأطفال",
            "تعليم الأشكال للأطفال", "أناشيد طيور الجنة للأطفال", "قصص إسلامية للأطفال",
            "عالم الأسماك للأطفال", "تعليم الخضار والفواكه للأطفال"
        )
        AgeGroup.AGE_6_8 -> listOf(
            "كرتون أطفال", "قصص أطفال", "تجارب علمية للأطفال", "تعلم للأطفال",
            "حيوانات للأطفال", "رسم للأطفال", "أناشيد أطفال", "ألغاز للأطفال",
            "قصص الأنبياء للأطفال", "كرتون تعليمي", "أفلام كرتون للأطفال",
            "تعلم الإنجليزي للأطفال", "أعمال يدوية للأطفال", "قصص أخلاقية للأطفال"
        )
        AgeGroup.AGE_9_12 -> listOf(
            "علوم للأطفال", "وثائقي للأطفال", "معلومات مدهشة للأطفال", "رياضيات للأطفال",
            "تجارب علمية للأطفال", "فضاء للأطفال", "اختراعات للأطفال", "قصص مغامرات للأطفال",
            "كرتون مغامرات", "تعلم البرمجة للأطفال", "حيوانات وثائقي للأطفال",
            "جغرافيا للأطفال", "تاريخ للأطفال", "أعمال يدوية وتصنيع للأطفال"
        )
    }

    /**
     * Fetch one page of rotated queries from ALL at once (parallel), verify in parallel,
     * and round-robin interleave so no single query dominates a page.
     */
    private suspend fun fetchFeedBatch(profile: ChildProfile?, queryCount: Int): List<VideoSummary> {
        // With no profile, the preview check uses AGE_6_8, matching verdictFor.
        val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
        // Wraps the pool and moves to the next suffix. With 14 queries and batches of 3, the
        // batches start at indices 0, 3, 6, 9 and 12. The last takes only 2 queries, and the next
        // call restarts at 0 with feedCycle 1.
        if (feedQueryIndex >= feedQueries.size) { feedQueryIndex = 0; feedCycle++ }
        // Takes up to queryCount queries from the current position, fewer at the end of the pool.
        val rawQueries = feedQueries.drop(feedQueryIndex).take(queryCount)
        feedQueryIndex += rawQueries.size
        // Empty only when feedQueries is empty, for example before loadHomeFeed has set the pool.
        if (rawQueries.isEmpty()) return emptyList()

        // After the curated pool is exhausted, cycle through varied modifiers so every
        // pass surfaces NEW videos (the policy + hard safety rules keep them safe).
        val cycleSuffixes = listOf("", " كرتون", " ممتع", " تعليمي", " جديد", " براعم")
        // The suffix repeats every 6 cycles; for example, feedCycle 7 selects index 1.
        val suffix = cycleSuffixes[feedCycle % cycleSuffixes.size]
        // The suffix is appended only when it is non-empty and its trimmed word isn't already in
        // the query, which avoids doubling a word.
        val queries = rawQueries.map { q ->
            if (suffix.isNotEmpty() && !q.contains(suffix.trim())) "$q$suffix" else q
        }
        AppLog.d("HisnHome", "batch queries (cycle $feedCycle): $queries")
        // All queries are searched concurrently on IO. A failed search counts as an empty list, so
        // one bad query doesn't sink the batch. awaitAll keeps query order.
        val results = coroutineScope { queries.map { async(Dispatchers.IO) { videoRepository.search(it).getOrNull() ?: emptyList() } }.awaitAll() }
        // Round-robin merge. Result lists of sizes 3, 1 and 2 produce a0, b0, c0, a1, c1, a2, so
        // the top hits of every query come first.
        val interleaved = buildList {
            val longest = results.maxOfOrNull { it.size } ?: 0
            for (i in 0 until longest) {
                for (r in results) r.getOrNull(i)?.let { add(it) }
            }
        }
        // feedSeen.add returns false for ids seen earlier in this load, which removes duplicates.
        // Ids are recorded before the later checks, so a rejected video isn't fetched again during
        // the same load.
        val preVerified = interleaved
            .filter { feedSeen.add(it.id) }
            .filter { ContentSafetyClassifier.previewAllowed(level, it.title, it.channelName) }

        // The engine's output is used only as a membership set. ranked keeps the interleaved order
        // instead of the engine's scores.
        val withScores = recommendationEngine.filterAndScoreCandidates(preVerified, profile)
        val ranked = withScores.map { it.video.id }.toSet().let { allowedIds ->
            preVerified.filter { it.id in allowedIds }
        }
        // The final gate resolves streams and applies the play-time verdict, so the feed shows
        // only playable, allowed videos.
        return verifyCandidates(ranked)
    }

    /**
     * A new load cancels both the previous home load and any load-more, so their batches can't
     * append to the reset feed.
     */
    fun loadHomeFeed(profile: ChildProfile? = activeProfile.value) {
        AppLog.d("HisnHome", "loadHomeFeed called, profile=${profile?.name}, level=${profile?.ageGroup}")
        homeJob?.cancel(); moreJob?.cancel()
        homeJob = viewModelScope.launch {
            _isLoadingHome.value = true
            _isLoadingMore.value = false
            _homeErrorMessage.value = null
            val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
            // Rotation state is reset so every load starts at the front of the pool for the new
            // age group.
            feedQueries = queriesFor(level); feedQueryIndex = 0; feedCycle = 0; feedSeen.clear()
            _homeVideos.value = emptyList()
            try {
                val accumulated = mutableListOf<VideoSummary>()
                var guard = 0
                // Up to 6 batches of 3 queries run until at least 12 videos are accepted, and each
                // batch is published immediately so the feed fills progressively. For example,
                // batches yielding 5, 4 and 6 stop after the third, with 15 videos.
                while (accumulated.size < 12 && guard < 6) {
                    val fresh = fetchFeedBatch(profile, 3)
                    accumulated.addAll(fresh)
                    _homeVideos.value = accumulated.toList()
                    guard++
                }
                // Static seeds are used when every batch came back empty.
                if (accumulated.isEmpty()) {
                    AppLog.w("HisnHome", "Nothing accepted - using fallback seeds")
                    _homeVideos.value = getFallbackSafeSeeds()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                // Seeds replace the feed only when nothing was published yet; partial results stay
                // visible with the error message.
                AppLog.e("HisnHome", "loadHomeFeed hard failure: ${e.message}", e)
                _homeErrorMessage.value = "تعذر تحميل المقاطع"
                if (_homeVideos.value.isEmpty()) _homeVideos.value = getFallbackSafeSeeds()
            } finally {
                // A job cancelled by a newer load leaves the flag to that load.
                if (isActive) _isLoadingHome.value = false
                AppLog.d("HisnHome", "loadHomeFeed done: ${_homeVideos.value.size} videos")
            }
        }
    }

    /** Fetch the next batch (infinite scroll). Appends only verified-safe videos. */
    fun loadMoreHome() {
        // Ignored while the first load or another load-more is running, which keeps two jobs from
        // advancing feedQueryIndex at once.
        if (_isLoadingHome.value || _isLoadingMore.value) return
        val profile = activeProfile.value
        // Stored in moreJob so that loadHomeFeed can cancel it.
        moreJob = viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                var added = 0; var guard = 0
                // Up to 5 batches of 2 queries run until at least 8 new videos are appended.
                // Rotation and feedSeen carry on from the home load, so appended videos are new
                // ones.
                while (added < 8 && guard < 5) {
                    val fresh = fetchFeedBatch(profile, queryCount = 2)
                    if (fresh.isNotEmpty()) { _homeVideos.value = _homeVideos.value + fresh; added += fresh.size }
                    guard++
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                AppLog.w("HisnHome", "loadMore failed: ${e.message}")
            } finally {
                // Always reset, because nothing else owns this flag once the job ends.
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Returns to the screen selectVideo recorded: a channel page, the offline library, or
     * ChildMain.
     */
    fun closePlayer() { _currentScreen.value = playerReturnScreen }

    /** Open a channel page: its public uploads, policy-filtered and API-refined. */
    fun openChannel(channelId: String, channelName: String) {
        // The previous channel job, including a page load, is cancelled and the list is cleared
        // before navigating, so the new page opens empty with its loader.
        channelJob?.cancel()
        _channelVideos.value = emptyList()
        _currentScreen.value = CurrentScreen.Channel(channelId, channelName)
        channelJob = viewModelScope.launch {
            _isLoadingChannel.value = true
            try {
                val profile = activeProfile.value
                val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
                val parentMode = modeManager.isParentMode
                // Entries without a channel id get this channel's id and name, so later policy and
                // rule checks on the summary see the channel.
                val raw = (videoRepository.getChannelVideos(channelId).getOrNull() ?: emptyList())
                    .map { if (it.channelId == null) it.copy(channelId = channelId, channelName = it.channelName ?: channelName) else it }
                    .filter { parentMode || ContentSafetyClassifier.previewAllowed(level, it.title, it.channelName) }
                val scored = recommendationEngine.filterAndScoreCandidates(raw, profile)
                // Engine output is used as a set, so the listing order is kept and capped at 40
                // entries.
                val ranked = scored.map { it.video.id }.toSet().let { ids -> raw.filter { it.id in ids } }.take(40)
                AppLog.i("HisnChannel", "channel '${channelName}': ${raw.size} listed, ${ranked.size} after policy")
                // Channel lists are refined only by API flags, without the allow-list exemption.
                // The stream-level verdict is applied later, when a video is played.
                val refined = if (parentMode) ranked else {
                    val flags = YouTubeDataApi.flagsFor(ranked.map { it.id })
                    val requireMfk = modeManager.parentSettings.value.requireMadeForKids
                    ranked.filter { v ->
                        val f = flags[v.id]
                        val restricted = f?.ageRestricted == true
                        val notMfk = requireMfk && f?.madeForKids == false
                        !(restricted || notMfk)
                    }
                }
                // Published in one step, after all filtering.
                _channelVideos.value = refined
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                AppLog.w("HisnChannel", "channel load failed: ${e.message}")
                _channelVideos.value = emptyList()
            } finally {
                // A job cancelled by a newer openChannel leaves the loading flag to that newer
                // job.
                if (isActive) _isLoadingChannel.value = false
            }
        }
    }

    /** Infinite scroll on the channel page: fetches the next YouTube page with the same policy filters. */
    fun loadMoreChannelVideos(channelId: String, channelName: String) {
        // No paging while the first channel load or another page load runs.
        if (_isLoadingChannel.value || _isLoadingMoreChannel.value) return
        // Nothing is launched once the repository reports no further page.
        if (!videoRepository.hasChannelVideosNextPage()) return
        // Tracked as the channel's job, so opening another channel cancels this page.
        channelJob = viewModelScope.launch {
            _isLoadingMoreChannel.value = true
            try {
                val profile = activeProfile.value
                val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
                val parentMode = modeManager.isParentMode
                // The next page is requested without a channel id; the arguments only fill in
                // missing channel fields on the entries.
                val raw = (videoRepository.getChannelVideosNextPage().getOrNull() ?: emptyList())
                    .map { if (it.channelId == null) it.copy(channelId = channelId, channelName = it.channelName ?: channelName) else it }
                    .filter { parentMode || ContentSafetyClassifier.previewAllowed(level, it.title, it.channelName) }
                val scored = recommendationEngine.filterAndScoreCandidates(raw, profile)
                val ranked = scored.map { it.video.id }.toSet().let { ids -> raw.filter { it.id in ids } }
                // Same flag refinement as openChannel; parent mode keeps the engine-filtered list.
                val refined = if (parentMode) ranked else {
                    val flags = YouTubeDataApi.flagsFor(ranked.map { it.id })
                    val requireMfk = modeManager.parentSettings.value.requireMadeForKids
                    ranked.filter { v ->
                        val f = flags[v.id]
                        !(f?.ageRestricted == true) && !(requireMfk && f?.madeForKids == false)
                    }
                }
                // Appends to the current list; an empty page leaves it untouched.
                if (refined.isNotEmpty()) _channelVideos.value = _channelVideos.value + refined
            } catch (e: Throwable) {
                AppLog.w("HisnChannel", "loadMoreChannelVideos failed: ${e.message}")
            } finally {
                // Always cleared, even when the job was cancelled.
                _isLoadingMoreChannel.value = false
            }
        }
    }

    // ==============================================================================
    // SEARCH LOGIC (policy-filtered)
    // ==============================================================================

    fun search(query: String) {
        // A new search cancels the previous one, so a slower earlier query can't overwrite newer
        // results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            try {
                val profile = activeProfile.value
                val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
                val parentMode = modeManager.isParentMode

                // Query guard: outside parent mode a disallowed query never reaches the search.
                if (!parentMode && !ContentSafetyClassifier.isQueryAllowed(level, query)) {
                    // A disallowed query ends the search with an empty list before any network
                    // call.
                    AppLog.w("HisnSafety", "search blocked: '${query}'")
                    _searchResults.value = emptyList()
                    return@launch
                }

                // Outside parent mode, the children's word is appended unless the query already
                // has one of the two checked spellings or "kids", ignoring case.
                val effectiveQuery = if (!parentMode && "اطفال" !in query && "أطفال" !in query && !query.contains("kids", true))
                    "$query للأطفال" else query

                val searchResult = videoRepository.search(effectiveQuery)
                // A failed search shows no results rather than an error.
                if (searchResult.isFailure) { _searchResults.value = emptyList(); return@launch }

                // Search results get the same preview and recommendation filtering as the
                // home feed, then the API flags refine them outside parent mode.
                val filteredByPolicy = searchResult.getOrThrow().filter { v ->
                    parentMode || ContentSafetyClassifier.previewAllowed(level, v.title, v.channelName)
                }
                // Engine output is used as a set over the preview-filtered list, keeping
                // repository order, and capped at 30 before the flag lookup.
                val ranked = recommendationEngine.filterAndScoreCandidates(filteredByPolicy, profile).map { it.video.id }.toSet()
                    .let { allowed -> filteredByPolicy.filter { it.id in allowed }.take(30) }
                val refined = if (parentMode) ranked else {
                    val flags = YouTubeDataApi.flagsFor(ranked.map { it.id })
                    val requireMfk = modeManager.parentSettings.value.requireMadeForKids
                    ranked.filter { v ->
                        val f = flags[v.id]
                        !(f?.ageRestricted == true) && !(requireMfk && f?.madeForKids == false)
                    }
                }
                // At most 25 results are shown after flag refinement.
                _searchResults.value = refined.take(25)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Throwable) {
                // Any other failure clears the results; the finally block still ends the searching
                // state.
                _searchResults.value = emptyList()
            } finally {
                _isSearching.value = false
            }
        }
    }

    // ==============================================================================
    // VIDEO INTERACTIONS
    // ==============================================================================

    /**
     * Resolve a video's stream URLs: offline copy or cache first, then up to three
     * timed attempts. A video is marked unavailable as soon as an attempt reports
     * that the content itself can't play.
     */
    private fun loadStreamDetails(video: VideoSummary) {
        // Clearing the details and all three flags puts the player back in the loading state of
        // the state machine above.
        streamJob?.cancel()
        _selectedStreamDetails.value = null
        _streamLoadFailed.value = false
        _streamUnavailable.value = false
        _streamBlocked.value = false
        streamJob = viewModelScope.launch {
            // Sources are tried in order: offline copy, then a cache entry younger than 20
            // minutes, then the network.
            var details: StreamDetails? = offlineVideoManager.getLocalStreamDetails(video.id)
                ?: cachedStream(video.id)
            var unavailable = false
            // Each attempt is capped at 20s; stop early when the video itself is unavailable.
            val t0 = System.currentTimeMillis()
            if (details != null) AppLog.i("HisnStream", "cache hit for ${video.id}")
            var attempt = 0
            // Up to 3 attempts, each capped at 20 s, so the worst case is about 60 s. A timeout
            // gives a null result and a null error, which isUnavailable treats as retryable.
            while (details == null && attempt < 3) {
                attempt++
                val res = withTimeoutOrNull(20_000) { videoRepository.getStreamDetails(video.id) }
                details = res?.getOrNull()
                AppLog.i("HisnStream", "attempt $attempt for ${video.id}: ${if (res == null) "TIMEOUT" else if (details == null) "FAILED: ${res.exceptionOrNull()}" else "OK"} (+${System.currentTimeMillis() - t0}ms)")
                // Prime the cache so a later tap on the same video is instant
                if (details != null) streamCache[video.id] = System.currentTimeMillis() to details
                if (details == null) {
                    val err = res?.exceptionOrNull()
                    // Only a content-not-available error ends the retries early; other errors use
                    // up the remaining attempts.
                    if (isUnavailable(err)) {
                        // The video itself can't play: drop it from the feed and stop retrying
                        _homeVideos.value = _homeVideos.value.filter { it.id != video.id }
                        unavailable = true
                        break
                    }
                }
            }
            // The user may have closed the player or picked another video while this ran. In that
            // case no state is published, so the current player isn't disturbed.
            val stillSelected = (_currentScreen.value as? CurrentScreen.VideoPlayer)?.video?.id == video.id
            if (!stillSelected) return@launch
            // The verdict is taken again at play time; it is null only when no details were found.
            val verdict = details?.let { verdictFor(video.id, it) }
            // Wait until the stream URLs become available
            if (details != null && verdict?.allowed != false) {
                // Allowed streams wait until availableAtMs; for example, a value 1,500 ms ahead
                // delays 1,500 ms. Blocked streams skip the wait.
                val wait = details.availableAtMs - System.currentTimeMillis()
                if (wait > 0) {
                    AppLog.i("HisnStream", "waiting ${wait}ms for stream URLs to become available")
                    delay(wait)
                }
            }
            // Exactly one outcome is published, in priority order: blocked, then playable details,
            // then unavailable, then a retryable failure.
            if (details != null && verdict != null && !verdict.allowed) {
                // Second gate at the moment of play
                AppLog.w("HisnSafety", "blocked at play time '${details.title.take(40)}': ${verdict.reason}")
                _streamBlocked.value = true
            } else if (details != null) {
                _selectedStreamDetails.value = details
            } else if (unavailable) {
                // Legitimately can't play it
                _streamUnavailable.value = true
            } else {
                // Retryable failure
                _streamLoadFailed.value = true
            }
        }
    }

    /** Retry resolving the stream of the video shown in the player. */
    fun retryStreamLoad() {
        // Does nothing unless the player screen is showing, and retries the video it shows.
        val video = (_currentScreen.value as? CurrentScreen.VideoPlayer)?.video ?: return
        loadStreamDetails(video)
    }

    /** Open a video: runs the policy FIRST (blocked videos have no stream URLs) and then resolves the stream. */
    fun selectVideo(video: VideoSummary) {
        // Player state is cleared synchronously, before the coroutine runs, so the new player
        // never shows the previous video's stream.
        streamJob?.cancel()
        _selectedStreamDetails.value = null
        _streamLoadFailed.value = false
        _streamUnavailable.value = false
        _streamBlocked.value = false
        viewModelScope.launch {
            // Downloaded videos skip the policy and are treated as allowed.
            val isDownloaded = offlineVideoManager.isDownloaded(video.id)
            val profile = activeProfile.value

            val eval = if (isDownloaded) {
                ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
            } else {
                // The policy runs before any stream lookup, so a blocked video never resolves
                // stream URLs.
                contentPolicy.evaluateVideo(video.id, video.channelId, video.channelName, video.title, video.durationSeconds)
            }
            _currentEvaluation.value = eval
            // With no active profile, the lookup uses child id 0.
            _isCurrentFavorite.value = modeManager.database.favoriteVideoDao().isFavorite(profile?.id ?: 0, video.id)

            // Remember the channel page or offline library to return to
            playerReturnScreen = ((_currentScreen.value as? CurrentScreen.Channel)
                ?: (_currentScreen.value as? CurrentScreen.OfflineLibrary)
                ?: CurrentScreen.ChildMain)
            // Navigation happens even for blocked videos, so the player can show the evaluation.
            _currentScreen.value = CurrentScreen.VideoPlayer(video)

            // Videos the policy doesn't allow get no stream and no history entry
            if (eval.decision != PolicyDecision.ALLOW) {
                // Non-allowed videos stop here: no stream, no history entry, no usage refresh.
                return@launch
            }

            // Resolution runs in its own job; history below is recorded without waiting for it.
            loadStreamDetails(video)

            // Log the view as watched history immediately, capped at 180 seconds
            val grace = minOf(video.durationSeconds, 180L)
            // Credited time is min(duration, 180); for example, a 95 s video records 95 s and a
            // 600 s video records 180 s.
            val historyEntry = WatchHistoryEntry(
                childProfileId = profile?.id ?: 0,
                videoId = video.id,
                videoTitle = video.title,
                channelName = video.channelName ?: "",
                channelId = video.channelId ?: "",
                thumbnailUrl = video.thumbnailUrl ?: "",
                watchedDurationSeconds = grace,
                totalDurationSeconds = video.durationSeconds
            )
            // Missing profile and video fields are stored as 0 or empty strings.
            modeManager.recordWatchHistory(historyEntry)
            // Usage is refreshed right away so the watch-time limit reflects this view.
            watchTimeManager.refreshUsage(profile)
        }
    }

    /**
     * The favorite indicator uses the state the manager returns, not a local flip.
     */
    fun toggleFavorite(video: VideoSummary) {
        viewModelScope.launch {
            val profile = activeProfile.value
            val newState = modeManager.toggleFavorite(
                childId = profile?.id ?: 0,
                videoId = video.id,
                title = video.title,
                channel = video.channelName ?: "",
                thumbnail = video.thumbnailUrl ?: "",
                duration = video.durationSeconds
            )
            _isCurrentFavorite.value = newState
        }
    }

    /** Record the child's feedback on a video. */
    fun recordFeedback(video: VideoSummary, decision: DecisionType) {
        // Child id 0 is used when no profile is active.
        viewModelScope.launch {
            val profile = activeProfile.value
            modeManager.recordDecision(profile?.id ?: 0, video.id, decision)
        }
    }

    fun submitReviewRequest(video: VideoSummary) {
        viewModelScope.launch {
            // Without an active profile no request is sent, because it needs the child's id and
            // name.
            val profile = activeProfile.value ?: return@launch
            val request = ChildReviewRequest(
                childProfileId = profile.id,
                childName = profile.name,
                videoId = video.id,
                videoTitle = video.title,
                channelName = video.channelName ?: "",
                channelId = video.channelId ?: "",
                thumbnailUrl = video.thumbnailUrl ?: ""
            )
            modeManager.submitReviewRequest(request)
        }
    }

    /**
     * Adds to allowedVideos without duplicates and removes the id from blockedVideos, so after
     * this call the id is only in the allowed list.
     */
    fun allowVideo(videoId: String) {
        viewModelScope.launch {
            val profile = activeProfile.value ?: return@launch
            val allowed = (profile.allowedVideos + videoId).distinct()
            val blocked = profile.blockedVideos - videoId
            
            val updated = profile.copy(allowedVideos = allowed, blockedVideos = blocked)
            modeManager.saveChildProfile(updated)
            
            // Re-evaluate if the current screen plays this video
            val screen = _currentScreen.value
            // Only the video showing in the player is re-evaluated, so its overlay updates without
            // reopening it.
            if (screen is CurrentScreen.VideoPlayer && screen.video.id == videoId) {
                _currentEvaluation.value = contentPolicy.evaluateVideo(
                    screen.video.id, screen.video.channelId, screen.video.channelName, screen.video.title, screen.video.durationSeconds
                )
            }
        }
    }

    /**
     * Mirror of allowVideo: after this call the id is only in the blocked list.
     */
    fun blockVideo(videoId: String) {
        viewModelScope.launch {
            val profile = activeProfile.value ?: return@launch
            val blocked = (profile.blockedVideos + videoId).distinct()
            val allowed = profile.allowedVideos - videoId
            
            val updated = profile.copy(allowedVideos = allowed, blockedVideos = blocked)
            modeManager.saveChildProfile(updated)
            
            // Re-evaluate if the current screen plays this video
            val screen = _currentScreen.value
            // Re-evaluates the open video so the block shows in the player at once.
            if (screen is CurrentScreen.VideoPlayer && screen.video.id == videoId) {
                _currentEvaluation.value = contentPolicy.evaluateVideo(
                    screen.video.id, screen.video.channelId, screen.video.channelName, screen.video.title, screen.video.durationSeconds
                )
            }
        }
    }

    /**
     * Channel rules are stored by the mode manager; the open player's evaluation is not recomputed
     * here.
     */
    fun allowChannel(channelId: String, channelName: String) {
        viewModelScope.launch {
            modeManager.setChannelRule(channelId, channelName, ChannelStatus.ALLOWED)
        }
    }

    fun blockChannel(channelId: String, channelName: String) {
        viewModelScope.launch {
            modeManager.setChannelRule(channelId, channelName, ChannelStatus.BLOCKED)
        }
    }

    // ==============================================================================
    // STATIC SAFE VIDEO SEEDS (home feed fallback)
    // ==============================================================================

    private fun getFallbackSafeSeeds(): List<VideoSummary> {
        // Static list shown when no profile is active, when a feed load accepts nothing, or after
        // a hard failure with an empty feed. These entries skip the feed verification; their
        // streams are checked only when played.
        return listOf(
            VideoSummary(
                id = "SMDEeb5qhBc",
                title = "قصة أصحاب الفيل كرتون - قصص القرآن للأطفال كرتون اسلامي",
                channelName = "BelarabyApps - بالعربى نتعلم",
                thumbnailUrl = "https://i.ytimg.com/vi/SMDEeb5qhBc/hqdefault.jpg",
                durationSeconds = 215
            ),
            VideoSummary(
                id = "aqz-KE-bpKQ",
                title = "Big Buck Bunny 60fps 4K - فيلم كرتوني ممتع",
                channelName = "Blender Animation",
                thumbnailUrl = "https://i.ytimg.com/vi/aqz-KE-bpKQ/hqdefault.jpg",
                durationSeconds = 635
            ),
            VideoSummary(
                id = "jNQXAC9IVRw",
                title = "في حديقة الحيوان - استكشاف الحيوانات للأطفال",
                channelName = "jawed",
                thumbnailUrl = "https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg",
                durationSeconds = 19
            ),
            VideoSummary(
                id = "Z1BCujX3pw8",
                title = "أنشودة الحروف العربية للأطفال - طيور الجنة",
                channelName = "أناشيد الروضة",
                thumbnailUrl = "https://i.ytimg.com/vi/Z1BCujX3pw8/hqdefault.jpg",
                durationSeconds = 180
            ),
            VideoSummary(
                id = "w7pYkwYv1S8",
                title = "تعليم الألوان للأطفال باللغة العربية بالكرتون",
                channelName = "عالم الصغار",
                thumbnailUrl = "https://i.ytimg.com/vi/w7pYkwYv1S8/hqdefault.jpg",
                durationSeconds = 240
            ),
            VideoSummary(
                id = "kJQP7kiw5Fk",
                title = "سورة الفاتحة مكررة للأطفال مع الترديد بصوت جميل",
                channelName = "تحفيظ القرآن للصغار",
                thumbnailUrl = "https://i.ytimg.com/vi/kJQP7kiw5Fk/hqdefault.jpg",
                durationSeconds = 300
            ),
            VideoSummary(
                id = "k2qgadSvNyU",
                title = "تعليم أصوات الحيوانات وأسمائها للأطفال الصغار",
                channelName = "روضة الأطفال التعليمية",
                thumbnailUrl = "https://i.ytimg.com/vi/k2qgadSvNyU/hqdefault.jpg",
                durationSeconds = 210
            ),
            VideoSummary(
                id = "fJ9rUzIMcZQ",
                title = "أنشودة الأرقام والأعداد للأطفال الصغار",
                channelName = "براعم الإيمان",
                thumbnailUrl = "https://i.ytimg.com/vi/fJ9rUzIMcZQ/hqdefault.jpg",
                durationSeconds = 195
            )
        )
    }

    // Starts downloading the video's resolved stream for offline playback.
    fun downloadVideo(video: VideoSummary, streamDetails: StreamDetails) {
        // Called directly on the caller's thread; the offline manager handles the download and
        // progress reporting.
        offlineVideoManager.startDownload(video, streamDetails)
    }

    fun deleteOfflineVideo(videoId: String) {
        viewModelScope.launch {
            // Deletion runs in a coroutine; the offline flows above update the library list.
            offlineVideoManager.deleteOfflineVideo(videoId)
        }
    }

    // Refreshes the active profile's watch-time usage
    fun refreshWatchTime() {
        // Lets the UI force a usage refresh between the minute ticks started in init.
        watchTimeManager.refreshUsage(activeProfile.value)
    }

}
