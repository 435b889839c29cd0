/*
 * Keeps the kids-mode session state (current mode, active child profile, parent settings and
 * whether onboarding is needed) as read-only StateFlows over private mutable ones, and persists
 * changes through the DAOs of KidsDatabase. Construction launches loadInitialState on the given
 * scope; until it finishes, the flows hold their starting values. enterParentMode checks the PIN
 * through PinSecurityManager, and failed attempts and lockout are written back in background
 * coroutines. Most suspend methods switch to Dispatchers.IO and copy from the current in-memory
 * settings, so that value acts as the base for every settings write. getInstance shares one
 * instance per process.
 */
package com.obbetra.hisnkids.kids.manager

import android.content.Context
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.VideoDecision
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.security.PinSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central orchestrator for the Hisn Kids multi-child mode.
 */
class KidsModeManager(
    val database: KidsDatabase,
    private val pinSecurity: PinSecurityManager = PinSecurityManager.getDefault(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {

    /**
     * Starts in CHILD, so the parent dashboard is closed until enterParentMode succeeds.
     */
    private val _currentMode = MutableStateFlow(KidsMode.CHILD)
    val currentMode: StateFlow<KidsMode> = _currentMode.asStateFlow()

    private val _activeProfile = MutableStateFlow<ChildProfile?>(null)
    val activeProfile: StateFlow<ChildProfile?> = _activeProfile.asStateFlow()

    /**
     * Holds the defaults until loadInitialState puts the stored row here; every later settings
     * write is a copy of this value, not a fresh database read.
     */
    private val _parentSettings = MutableStateFlow(ParentSettings.createDefault())
    val parentSettings: StateFlow<ParentSettings> = _parentSettings.asStateFlow()

    /**
     * Reads false before loadInitialState has run, so observers can briefly see "no onboarding"
     * even on a first launch.
     */
    private val _isOnboardingRequired = MutableStateFlow(false)
    val isOnboardingRequired: StateFlow<Boolean> = _isOnboardingRequired.asStateFlow()

    /**
     * These flows come straight from the DAOs, so they follow table changes on their own and are
     * not kept in step with the StateFlows above.
     */
    val allProfiles: Flow<List<ChildProfile>> = database.childProfileDao().getAllFlow()
    val allReviewRequests: Flow<List<ChildReviewRequest>> = database.childReviewRequestDao().getAllRequests()
    val allChannelRules: Flow<List<ChannelRule>> = database.channelRuleDao().getAllRules()

    init {
        // Runs without being awaited; callers can also call the public loadInitialState directly
        // to wait for it.
        coroutineScope.launch {
            loadInitialState()
        }
    }

    /**
     * Reads a snapshot of the current value, so it is not observable; collect currentMode to react
     * to changes.
     */
    val isChildMode: Boolean
        get() = _currentMode.value == KidsMode.CHILD

    val isParentMode: Boolean
        get() = _currentMode.value == KidsMode.PARENT

    /**
     * Initializes state from the local database.
     * If no parent PIN is enabled or no profiles exist, onboarding is required.
     */
    suspend fun loadInitialState() = withContext(Dispatchers.IO) {
        val settings = database.parentSettingsDao().getSettings()
        
        var updatedSettings: ParentSettings
        // On first run no settings row exists, so the defaults are inserted; the later update
        // calls in this class then have a row to write to.
        if (settings == null) {
            updatedSettings = ParentSettings.createDefault()
            database.parentSettingsDao().insert(updatedSettings)
        } else {
            updatedSettings = settings
        }
        _parentSettings.value = updatedSettings
        
        val profileCount = database.childProfileDao().count()
        // Onboarding is required when either condition holds. For example, a PIN is set but every
        // profile was deleted (count 0), which gives true. In that branch _activeProfile is left
        // as it was.
        if (!updatedSettings.parentPinEnabled || profileCount == 0L) {
            _isOnboardingRequired.value = true
        } else {
            _isOnboardingRequired.value = false
            
            // Set active profile
            var active: ChildProfile? = null
            val activeId = updatedSettings.activeChildProfileId
            if (activeId != null) {
                active = database.childProfileDao().getById(activeId)
            }
            // Falls back to the first profile when no id is stored or the stored id no longer
            // matches a row.
            if (active == null) {
                active = database.childProfileDao().getFirst()
            }
            
            _activeProfile.value = active
        }
    }

    /**
     * Completes onboarding by saving the parent pin and the first child profile.
     */
    suspend fun completeOnboarding(pin: String, firstChild: ChildProfile) = withContext(Dispatchers.IO) {
        // The result carries the Base64 hash, the Base64 salt and the iteration count, all of
        // which are stored so verifyPin can repeat the derivation.
        val hashed = pinSecurity.hashPin(pin)
        
        // Save first profile
        val childId = database.childProfileDao().insert(firstChild)
        // insert returns the generated row id; the copy gives the in-memory profile that id,
        // matching the row.
        val createdChild = firstChild.copy(id = childId)
        
        // Store Parent PIN settings
        val settings = _parentSettings.value.copy(
            parentPinEnabled = true,
            parentPinHash = hashed.hashBase64,
            parentPinSalt = hashed.saltBase64,
            parentPinIterations = hashed.iterations,
            activeChildProfileId = childId,
            updatedAt = System.currentTimeMillis()
        )
        // Uses update on the settings row that loadInitialState inserts when it is missing.
        database.parentSettingsDao().update(settings)
        _parentSettings.value = settings
        
        _activeProfile.value = createdChild
        _isOnboardingRequired.value = false
        _currentMode.value = KidsMode.CHILD
    }

    /**
     * Transitions to Parent Mode by validating the provided PIN.
     * Returns true if successful. Without a configured PIN the transition is allowed immediately.
     */
    fun enterParentMode(pinInput: String?): Boolean {
        val settings = _parentSettings.value
        // With no PIN enabled, or a missing hash or salt, the method returns true for any input,
        // including null.
        if (!settings.parentPinEnabled || settings.parentPinHash.isNullOrBlank() || settings.parentPinSalt.isNullOrBlank()) {
            // No PIN configured: allow immediate transition
            _currentMode.value = KidsMode.PARENT
            return true
        }
        
        // Blank input is rejected before the lockout check and is not counted as a failed attempt.
        if (pinInput.isNullOrBlank()) return false
        
        // Check lockout
        if (settings.lockoutUntilTimestamp > System.currentTimeMillis()) {
            return false
        }
        
        val isValid = pinSecurity.verifyPin(
            pin = pinInput,
            hashBase64 = settings.parentPinHash,
            saltBase64 = settings.parentPinSalt,
            iterations = settings.parentPinIterations
        )
        
        if (isValid) {
            _currentMode.value = KidsMode.PARENT
            // The counter reset is saved in the background: the method returns true at once, and
            // parentSettings reflects the reset only later.
            coroutineScope.launch(Dispatchers.IO) {
                val updated = settings.copy(
                    failedPinAttempts = 0,
                    lockoutUntilTimestamp = 0L
                )
                database.parentSettingsDao().update(updated)
                _parentSettings.value = updated
            }
            return true
        } else {
            coroutineScope.launch(Dispatchers.IO) {
                // Counts up from the snapshot taken at entry. For example, after 4 earlier
                // failures the fifth sets a lockout of now + 30,000 ms. The count resets only on
                // success or through setParentPin, so every failure after the lockout ends (6, 7,
                // …) locks again for 30 s.
                val nextAttempts = settings.failedPinAttempts + 1
                val lockout = if (nextAttempts >= 5) System.currentTimeMillis() + (30_000L) else 0L
                val updated = settings.copy(
                    failedPinAttempts = nextAttempts,
                    lockoutUntilTimestamp = lockout
                )
                database.parentSettingsDao().update(updated)
                _parentSettings.value = updated
            }
            return false
        }
    }

    /**
     * Exit Parent Mode and lock the dashboard back into Child Mode.
     */
    fun exitToChildMode() {
        // Needs no PIN and leaves the settings untouched.
        _currentMode.value = KidsMode.CHILD
    }

    /**
     * Updates the Parent PIN.
     */
    suspend fun setParentPin(newPin: String) = withContext(Dispatchers.IO) {
        val hashed = pinSecurity.hashPin(newPin)
        val currentSettings = _parentSettings.value
        // Also clears the failure count and the lockout, so a new PIN ends any current lockout.
        val updatedSettings = currentSettings.copy(
            parentPinEnabled = true,
            parentPinHash = hashed.hashBase64,
            parentPinSalt = hashed.saltBase64,
            parentPinIterations = hashed.iterations,
            failedPinAttempts = 0,
            lockoutUntilTimestamp = 0L,
            updatedAt = System.currentTimeMillis()
        )
        database.parentSettingsDao().update(updatedSettings)
        _parentSettings.value = updatedSettings
    }

    /**
     * Updates global parent settings.
     */
    suspend fun updateParentSettings(transform: (ParentSettings) -> ParentSettings) = withContext(Dispatchers.IO) {
        // The transform gets the current in-memory settings, and updatedAt is always overwritten
        // after it runs, whatever the transform set.
        val updated = transform(_parentSettings.value).copy(updatedAt = System.currentTimeMillis())
        database.parentSettingsDao().update(updated)
        _parentSettings.value = updated
    }

    /**
     * Changes the active child profile.
     */
    suspend fun setActiveProfile(profile: ChildProfile) = withContext(Dispatchers.IO) {
        // The flow changes before the database write, and the profile is not checked against the
        // table.
        _activeProfile.value = profile
        val updated = _parentSettings.value.copy(
            activeChildProfileId = profile.id,
            updatedAt = System.currentTimeMillis()
        )
        database.parentSettingsDao().update(updated)
        _parentSettings.value = updated
    }

    /**
     * Saves or updates a child profile.
     */
    suspend fun saveChildProfile(profile: ChildProfile): Long = withContext(Dispatchers.IO) {
        // An id of 0L marks a new profile, which is inserted and takes the generated id; any other
        // id updates that row.
        val id = if (profile.id == 0L) {
            database.childProfileDao().insert(profile)
        } else {
            database.childProfileDao().update(profile)
            profile.id
        }
        
        // Update active session if it was the active one
        if (_activeProfile.value?.id == id || _activeProfile.value == null) {
            _activeProfile.value = profile.copy(id = id)
        }
        return@withContext id
    }

    /**
     * Deletes a child profile.
     */
    suspend fun deleteChildProfile(profileId: Long) = withContext(Dispatchers.IO) {
        database.childProfileDao().deleteById(profileId)
        
        // When the active profile is removed, the first remaining one takes its place. If none are
        // left, both the profile and activeChildProfileId become null, and isOnboardingRequired is
        // not changed.
        if (_activeProfile.value?.id == profileId) {
            val fallback = database.childProfileDao().getFirst()
            _activeProfile.value = fallback
            
            val updated = _parentSettings.value.copy(activeChildProfileId = fallback?.id)
            database.parentSettingsDao().update(updated)
            _parentSettings.value = updated
        }
    }

    /**
     * Records a watch session.
     */
    suspend fun recordWatchHistory(entry: WatchHistoryEntry) = withContext(Dispatchers.IO) {
        database.watchHistoryDao().insert(entry)
    }

    /**
     * Toggles favorite status for a video.
     */
    suspend fun toggleFavorite(childId: Long, videoId: String, title: String, channel: String, thumbnail: String, duration: Long): Boolean = withContext(Dispatchers.IO) {
        // A read followed by an insert or delete. The return value is the new state: true means
        // the video is now a favourite.
        val isFav = database.favoriteVideoDao().isFavorite(childId, videoId)
        if (!isFav) {
            database.favoriteVideoDao().insert(
                FavoriteVideo(
                    childProfileId = childId,
                    videoId = videoId,
                    videoTitle = title,
                    channelName = channel,
                    thumbnailUrl = thumbnail,
                    durationSeconds = duration
                )
            )
            return@withContext true
        } else {
            database.favoriteVideoDao().delete(childId, videoId)
            return@withContext false
        }
    }

    /**
     * Records a decision on a video.
     */
    suspend fun recordDecision(childId: Long, videoId: String, decision: DecisionType) = withContext(Dispatchers.IO) {
        // Every call inserts a new VideoDecision row.
        database.videoDecisionDao().insert(
            VideoDecision(
                videoId = videoId,
                childProfileId = childId,
                decision = decision
            )
        )
    }

    /**
     * Submits a child request.
     */
    suspend fun submitReviewRequest(request: ChildReviewRequest) = withContext(Dispatchers.IO) {
        database.childReviewRequestDao().insert(request)
    }

    /**
     * Updates channel rule status and propagates rules to active child profile lists.
     */
    suspend fun setChannelRule(channelId: String, channelName: String, status: ChannelStatus): Unit = withContext(Dispatchers.IO) {
        val rule = ChannelRule(
            channelId = channelId,
            channelName = channelName,
            status = status
        )
        database.channelRuleDao().insertOrUpdate(rule)

        // Automatically update the active child profile's channel lists to enforce the rule immediately
        val profile = _activeProfile.value ?: return@withContext

        val newAllowed = profile.allowedChannels.toMutableList()
        val newBlocked = profile.blockedChannels.toMutableList()

        // ALLOWED adds the id to the allowed list once and removes it from the blocked list;
        // BLOCKED does the opposite. For any other status, the lists are saved unchanged. For
        // example, allowed [a] and blocked [b] with (b, ALLOWED) gives allowed [a, b] and blocked
        // [].
        if (status == ChannelStatus.ALLOWED) {
            if (!newAllowed.contains(channelId)) {
                newAllowed.add(channelId)
            }
            newBlocked.remove(channelId)
        } else if (status == ChannelStatus.BLOCKED) {
            if (!newBlocked.contains(channelId)) {
                newBlocked.add(channelId)
            }
            newAllowed.remove(channelId)
        }
        
        val updatedProfile = profile.copy(
            allowedChannels = newAllowed,
            blockedChannels = newBlocked
        )
        // The profile already has its id, so saveChildProfile takes the update path and its id
        // matches the active one, which refreshes _activeProfile.
        saveChildProfile(updatedProfile)
    }

    companion object {
        @Volatile
        private var INSTANCE: KidsModeManager? = null

        fun getInstance(context: Context): KidsModeManager {
            // Double-checked locking on the @Volatile field. The context is used only when the
            // instance is first created, and later calls ignore it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: KidsModeManager(
                    database = KidsDatabase.getInstance(context)
                ).also { INSTANCE = it }
            }
        }
    }
}
