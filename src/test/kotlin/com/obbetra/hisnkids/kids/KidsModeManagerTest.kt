/*
 * Exercises KidsModeManager against the app's Room database: onboarding and the hashed parent PIN,
 * the PIN lockout, child profiles, favourites, decisions, watch history, settings, review requests
 * and channel rules. The manager loads its initial state asynchronously, so setUp waits for that
 * load, and restart() builds a second manager on the same database to play the next app start.
 * Most checks read both the manager's in-memory state and the DAOs, since a change has to reach
 * memory and storage alike. Writes that land later are awaited with TestSupport.waitFor before the
 * test asserts on them.
 */
package com.obbetra.hisnkids.kids

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.TestSupport
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.ui.screens.applyReviewDecision
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** KidsModeManager on the real Room database of the app. */
@RunWith(RobolectricTestRunner::class)
class KidsModeManagerTest {
    private lateinit var db: KidsDatabase
    private lateinit var manager: KidsModeManager

    @Before fun setUp() {
        // The database comes from the app-wide getInstance, so each test works on the same
        // instance the app itself would use.
        db = KidsDatabase.getInstance(ApplicationProvider.getApplicationContext<HisnApp>())
        manager = KidsModeManager(db)
        // A fresh database holds no profile, so the load ends with onboarding required. Waiting
        // for that flag makes sure the asynchronous initial load is done before the test acts.
        TestSupport.waitFor(what = "initial state") { manager.isOnboardingRequired.value }
    }

    /** A manager as the next app start builds it, returned once its initial load has finished. */
    private suspend fun restart() = coroutineScope { KidsModeManager(db, coroutineScope = this) }

    @After fun tearDown() = TestSupport.resetAppSingletons()

    /**
     * Onboards with PIN 2468, the PIN the later tests enter, and returns the profile the manager
     * then holds as active, complete with its assigned id.
     */
    private fun onboard(name: String = "سارة") = runBlocking {
        manager.completeOnboarding("2468", ChildProfile(name = name, birthYear = 2020))
        manager.activeProfile.value!!
    }

    @Test fun onboardingStoresHashedPinAndTheNextStartSkipsIt() = runBlocking {
        val child = onboard()
        val stored = db.parentSettingsDao().getSettings()!!
        assertTrue(stored.parentPinEnabled)
        assertNotEquals("2468", stored.parentPinHash)
        // The stored hash differs from the PIN and is 44 characters long, which is the length of
        // 32 bytes in padded Base64 (11 groups of 3 bytes, 4 characters each).
        assertEquals(44, stored.parentPinHash!!.length)
        assertEquals(child.id, stored.activeChildProfileId)

        // restart() reads everything back from the database, so this shows that onboarding, the
        // active profile and the PIN hash all survive a new start.
        val nextStart = restart()
        assertFalse(nextStart.isOnboardingRequired.value)
        assertEquals("سارة", nextStart.activeProfile.value?.name)
        assertTrue(nextStart.enterParentMode("2468"))
    }

    @Test fun parentPinGateRefusesWrongPinsAndLocksAfterFive() {
        onboard()
        assertFalse(manager.enterParentMode("1111"))
        // A wrong PIN leaves the manager in child mode.
        assertEquals(KidsMode.CHILD, manager.currentMode.value)
        assertTrue(manager.enterParentMode("2468"))
        assertTrue(manager.isParentMode)
        manager.exitToChildMode()
        // Leaving parent mode clears the failed-attempt count, but the write lands later. The wait
        // ensures the lockout count below starts from zero.
        TestSupport.waitFor(what = "attempts reset") { manager.parentSettings.value.failedPinAttempts == 0 }

        repeat(5) { i ->
            assertFalse(manager.enterParentMode("0000"))
            // Each failure is stored in the settings before the next try, so the fifth failure is
            // the one that sets the lockout.
            TestSupport.waitFor(what = "attempt ${i + 1} stored") { manager.parentSettings.value.failedPinAttempts == i + 1 }
        }
        val until = manager.parentSettings.value.lockoutUntilTimestamp
        // The lockout ends 25 to 30 seconds ahead; the window leaves room for the time spent in
        // the waits above.
        assertTrue(until - System.currentTimeMillis() in 25_000..30_000)
        // During the lockout even the correct PIN is refused, and the mode stays child.
        assertFalse("locked out even with the right PIN", manager.enterParentMode("2468"))
        assertTrue(manager.isChildMode)
        // The lockout time is persisted to the database, not only held in memory.
        assertEquals(until, runBlocking { db.parentSettingsDao().getSettings()!!.lockoutUntilTimestamp })
    }

    @Test fun profilesAreSavedSelectedAndDeleted() = runBlocking {
        val first = onboard()
        // Saving a profile without an id inserts it and returns the new id, but does not change
        // the active profile.
        val secondId = manager.saveChildProfile(ChildProfile(name = "علي", birthYear = 2016))
        assertEquals(first.id, manager.activeProfile.value?.id)
        manager.saveChildProfile(first.copy(dailyWatchLimitMinutes = 30))
        assertEquals(30, db.childProfileDao().getById(first.id)!!.dailyWatchLimitMinutes)
        // Saving the active profile updates both the stored row and the manager's in-memory copy.
        assertEquals(30, manager.activeProfile.value?.dailyWatchLimitMinutes)

        manager.setActiveProfile(db.childProfileDao().getById(secondId)!!)
        // Selecting a profile stores its id in the parent settings.
        assertEquals(secondId, db.parentSettingsDao().getSettings()!!.activeChildProfileId)
        manager.deleteChildProfile(secondId)
        // Deleting the active profile moves the selection to the remaining profile.
        assertEquals(first.id, manager.activeProfile.value?.id)
        assertEquals(listOf("سارة"), manager.allProfiles.first().map { it.name })
    }

    @Test fun favouritesDecisionsHistoryAndSettingsPersist() = runBlocking {
        val child = onboard()
        assertTrue(manager.toggleFavorite(child.id, "v1", "قصة", "قناة", "", 120))
        assertEquals(listOf("v1"), db.favoriteVideoDao().getFavoritesForChild(child.id).first().map { it.videoId })
        // toggleFavorite returns true when it adds the video and false when it removes the same
        // video.
        assertFalse(manager.toggleFavorite(child.id, "v1", "قصة", "قناة", "", 120))
        assertFalse(db.favoriteVideoDao().isFavorite(child.id, "v1"))

        manager.recordDecision(child.id, "v2", DecisionType.LIKE)
        manager.recordDecision(child.id, "v2", DecisionType.DISLIKE)
        assertEquals(DecisionType.DISLIKE, db.videoDecisionDao().getDecision("v2", child.id)?.decision)
        // A second decision for the same child and video replaces the first, leaving a single
        // DISLIKE row.
        assertEquals(1, db.videoDecisionDao().getDecisionsByType(child.id, DecisionType.DISLIKE).size)

        manager.recordWatchHistory(WatchHistoryEntry(childProfileId = child.id, videoId = "v3", videoTitle = "علوم", watchedDurationSeconds = 90))
        assertEquals(listOf("v3"), db.watchHistoryDao().getHistoryForChild(child.id).first().map { it.videoId })

        // updateParentSettings applies the given copy function to the current settings and stores
        // the result.
        manager.updateParentSettings { it.copy(nightStartHour = 20, requireMadeForKids = true) }
        val settings = db.parentSettingsDao().getSettings()!!
        assertEquals(20, settings.nightStartHour)
        assertTrue(settings.requireMadeForKids)
    }

    @Test fun reviewRequestsAreApprovedRejectedAndBlock() = runBlocking {
        val child = onboard()
        fun request(video: String, channel: String) = ChildReviewRequest(
            childProfileId = child.id, childName = child.name, videoId = video, videoTitle = "t-$video", channelId = channel, channelName = "c-$channel"
        )
        // Request d has an empty channel id; it is the one that gets rejected below.
        listOf(request("a", "chA"), request("b", "chB"), request("c", "chC"), request("d", "")).forEach { manager.submitReviewRequest(it) }
        val stored = manager.allReviewRequests.first().associateBy { it.videoId }
        assertTrue(stored.values.all { it.status == RequestStatus.PENDING })
        // applyReviewDecision, the screen's handler, takes the active profile as Compose state
        // alongside the manager.
        val active = mutableStateOf(manager.activeProfile.value)

        applyReviewDecision(RequestStatus.APPROVED_VIDEO, manager, stored.getValue("a"), active)
        applyReviewDecision(RequestStatus.APPROVED_CHANNEL, manager, stored.getValue("b"), active)
        // The state is reloaded from the manager after the channel approval, so the block starts
        // from a profile that already lists chB.
        active.value = manager.activeProfile.value
        applyReviewDecision(RequestStatus.BLOCKED_CHANNEL, manager, stored.getValue("c"), active)
        applyReviewDecision(RequestStatus.REJECTED, manager, stored.getValue("d"), active)

        val after = manager.allReviewRequests.first().associate { it.videoId to it.status }
        assertEquals(mapOf("a" to RequestStatus.APPROVED_VIDEO, "b" to RequestStatus.APPROVED_CHANNEL,
            "c" to RequestStatus.BLOCKED_CHANNEL, "d" to RequestStatus.REJECTED), after)
        val profile = db.childProfileDao().getById(child.id)!!
        // Approving a video changes only allowedVideos. Approving or blocking a channel fills the
        // matching list and adds a channel rule. Rejecting does neither.
        assertEquals(listOf("a"), profile.allowedVideos)
        assertEquals(listOf("chB"), profile.allowedChannels)
        assertEquals(listOf("chC"), profile.blockedChannels)
        assertEquals(mapOf("chB" to ChannelStatus.ALLOWED, "chC" to ChannelStatus.BLOCKED),
            manager.allChannelRules.first().associate { it.channelId to it.status })
        // Every decision takes its request out of the pending count.
        assertEquals(0, db.childReviewRequestDao().getPendingCountFlow().first())
    }

    @Test fun channelRuleMovesTheChannelBetweenTheActiveProfilesLists() = runBlocking {
        val child = onboard()
        manager.setChannelRule("ch", "قناة", ChannelStatus.ALLOWED)
        // Setting the same rule twice leaves the channel in allowedChannels only once.
        manager.setChannelRule("ch", "قناة", ChannelStatus.ALLOWED)
        assertEquals(listOf("ch"), manager.activeProfile.value!!.allowedChannels)
        manager.setChannelRule("ch", "قناة", ChannelStatus.BLOCKED)
        val p = db.childProfileDao().getById(child.id)!!
        // Blocking moves the channel out of allowedChannels and into blockedChannels.
        assertEquals(emptyList<String>(), p.allowedChannels)
        assertEquals(listOf("ch"), p.blockedChannels)
        manager.setChannelRule("ch", "قناة", ChannelStatus.NEEDS_REVIEW)
        // NEEDS_REVIEW leaves the profile lists as they were, yet the channel's single rule still
        // takes the new status.
        assertEquals(listOf("ch"), db.childProfileDao().getById(child.id)!!.blockedChannels)
        assertEquals(ChannelStatus.NEEDS_REVIEW, manager.allChannelRules.first().single().status)
    }

    @Test fun loadInitialStateKeepsTheParentsSettingsAndFindsTheActiveProfile() = runBlocking {
        val child = onboard()
        db.childProfileDao().update(child.copy(searchEnabled = false, maximumVideoDurationMinutes = 15))
        val other = db.childProfileDao().insert(ChildProfile(name = "ب", maximumVideoDurationMinutes = 45))
        // The active id 999 belongs to no profile, which makes the next start use its fallback.
        db.parentSettingsDao().update(db.parentSettingsDao().getSettings()!!.copy(allowUnknownChannels = false, activeChildProfileId = 999))

        val restarted = restart()
        // A new start keeps what is already stored instead of writing defaults over it.
        assertFalse(db.parentSettingsDao().getSettings()!!.allowUnknownChannels)
        val kept = db.childProfileDao().getById(child.id)!!
        assertFalse(kept.searchEnabled)
        assertEquals(15, kept.maximumVideoDurationMinutes)
        assertEquals(45, db.childProfileDao().getById(other)!!.maximumVideoDurationMinutes)
        assertEquals("unknown active id falls back to the first profile", child.id, restarted.activeProfile.value?.id)
        assertFalse(restarted.activeProfile.value!!.searchEnabled)

        db.childProfileDao().deleteById(child.id)
        db.childProfileDao().deleteById(other)
        val empty = restart()
        // With no profiles left, the next start asks for onboarding again and has no active
        // profile, even though the settings row is still stored.
        assertTrue(empty.isOnboardingRequired.value)
        assertNull(empty.activeProfile.value)
    }
}
