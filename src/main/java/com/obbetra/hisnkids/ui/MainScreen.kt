/*
 * Routes the whole app between its screens from a single current-screen value held by
 * MainViewModel, and forces right-to-left layout for everything it draws. It collects the view
 * model's state flows and the player's audio preparation state as Compose state, then hands them
 * to whichever screen matches the current route. User actions come back up as lambdas that call
 * view model methods, and they often pause the shared HisnPlayer first so playback stops before
 * the route changes. Three dialogs sit above every route: switch child, parent PIN and time up.
 * Local flags control the first two, and the time-up rule drives the third.
 */
package com.obbetra.hisnkids.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.ui.components.ChildTopBar
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.components.OfflineLibraryFab
import com.obbetra.hisnkids.ui.components.ParentPinDialog
import com.obbetra.hisnkids.ui.components.SwitchChildDialog
import com.obbetra.hisnkids.ui.components.TimeUpDialog
import com.obbetra.hisnkids.ui.screens.ChildChannelScreen
import com.obbetra.hisnkids.ui.screens.ChildExploreScreen
import com.obbetra.hisnkids.ui.screens.ChildHomeScreen
import com.obbetra.hisnkids.ui.screens.OfflineLibraryScreen
import com.obbetra.hisnkids.ui.screens.OnboardingScreen
import com.obbetra.hisnkids.ui.screens.ParentDashboardScreen
import com.obbetra.hisnkids.ui.screens.VideoPlayerScreen
import com.obbetra.hisnkids.ui.test.TechnicalTestScreen
import com.obbetra.hisnkids.ui.test.TestScreenViewModel

import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    viewModel: MainViewModel,
    testViewModel: TestScreenViewModel,
    player: HisnPlayer,
    modifier: Modifier = Modifier
) {
    // Each collectAsState() call made without an initial value needs a StateFlow, whose current
    // value seeds the state. Any new emission recomposes this function.
    val currentScreen by viewModel.currentScreen.collectAsState()
    val activeProfile by viewModel.activeProfile.collectAsState()
    // This call supplies an initial empty list, so the profile list starts empty until its flow
    // first emits, and the switch-child dialog may briefly show no profiles.
    val allProfiles by viewModel.modeManager.allProfiles.collectAsState(initial = emptyList())
    val watchTimeSummary by viewModel.watchTimeManager.summary.collectAsState()
    val currentChildTab by viewModel.currentChildTab.collectAsState()
    val parentSettings by viewModel.modeManager.parentSettings.collectAsState()

    // The scope is tied to this composition, so any work launched in it is cancelled if MainScreen
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // ViewModel States
    val homeVideos by viewModel.homeVideos.collectAsState()
    val isLoadingHome by viewModel.isLoadingHome.collectAsState()
    val homeErrorMessage by viewModel.homeErrorMessage.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()

    val selectedStreamDetails by viewModel.selectedStreamDetails.collectAsState()
    val streamLoadFailed by viewModel.streamLoadFailed.collectAsState()

    val channelVideos by viewModel.channelVideos.collectAsState()
    val isLoadingChannel by viewModel.isLoadingChannel.collectAsState()

    val streamUnavailable by viewModel.streamUnavailable.collectAsState()
    val streamBlocked by viewModel.streamBlocked.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()

    val currentEvaluation by viewModel.currentEvaluation.collectAsState()
    val isCurrentFavorite by viewModel.isCurrentFavorite.collectAsState()
    val offlineVideos by viewModel.offlineVideos.collectAsState()
    val totalStorageUsed by viewModel.totalStorageUsed.collectAsState()
    val downloadProgressMap by viewModel.downloadProgress.collectAsState()

    // Observe audio processor states globally
    val audioProcessor = player.audioProcessor
    // Audio preparation state is collected here even though only the parent dashboard reads it.
    val audioState by audioProcessor.preparationState.collectAsState()

    // Dialog states
    var showParentPinDialog by remember { mutableStateOf(false) }
    // These flags use remember and not rememberSaveable, so an open dialog does not survive a
    // configuration change.
    var showSwitchChildDialog by remember { mutableStateOf(false) }

    // The time limit only counts on the three child-facing routes. For example, an exceeded
    // summary while on ParentDashboard gives false here, so the parent can still use the
    // dashboard.
    val isTimeUp = watchTimeSummary.isTimeExceeded &&
                   (currentScreen is CurrentScreen.ChildMain || currentScreen is CurrentScreen.VideoPlayer || currentScreen is CurrentScreen.Channel)

    // Pause stream automatically when time limit runs out
    LaunchedEffect(isTimeUp) {
        // The effect is keyed on isTimeUp, so it runs only when the value changes. Pausing happens
        // on the switch to true and not on every recomposition.
        if (isTimeUp) {
            player.pause()
        }
    }

    // Load home feed on screen load
    LaunchedEffect(currentScreen) {
        // Keyed on the route, this check runs each time the route changes. Returning to ChildMain
        // from a channel with videos already loaded does not reload the feed, but an empty feed is
        // fetched again.
        if (currentScreen is CurrentScreen.ChildMain && homeVideos.isEmpty()) {
            viewModel.loadHomeFeed()
        }
    }

    // Handle Back Navigation
    BackHandler(enabled = currentScreen !is CurrentScreen.ChildMain || currentChildTab != ChildTab.HOME) {
        // The handler is disabled only on the ChildMain home tab, where system back passes to the
        // next handler and can leave the app. On every other route and tab, back is consumed here
        // and steps one level toward ChildMain.
        when (currentScreen) {
            is CurrentScreen.ParentDashboard -> {
                viewModel.exitParentMode()
            }
            is CurrentScreen.DeveloperTools -> {
                viewModel.navigateTo(CurrentScreen.ParentDashboard)
            }
            is CurrentScreen.VideoPlayer -> {
                // The player is paused before closePlayer so audio does not keep playing after the
                // route changes. The in-screen back button follows the same order.
                player.pause()
                viewModel.closePlayer()
            }
            is CurrentScreen.Channel -> {
                viewModel.navigateTo(CurrentScreen.ChildMain)
            }
            is CurrentScreen.OfflineLibrary -> {
                viewModel.navigateTo(CurrentScreen.ChildMain)
            }
            is CurrentScreen.ChildMain -> {
                // From the Explore tab, back returns to Home, which also disables this handler on
                // the next composition.
                if (currentChildTab != ChildTab.HOME) {
                    viewModel.setChildTab(ChildTab.HOME)
                }
            }
            // Onboarding gives back no action, so the user cannot leave the flow with the back
            // key.
            CurrentScreen.Onboarding -> {}
        }
    }

    // Right-to-left direction is forced for the whole tree whatever the device locale is. Start
    // and End alignments therefore resolve to right and left inside this provider.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface(
            modifier = modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Main Routing Area
                when (val screen = currentScreen) {
                    // Onboarding hands the chosen PIN and first profile to the view model, which
                    // decides the next route.
                    CurrentScreen.Onboarding -> {
                        OnboardingScreen(
                            onComplete = { pin, profile ->
                                viewModel.completeOnboarding(pin, profile)
                            }
                        )
                    }
                    CurrentScreen.ChildMain -> {
                        KidsBackdrop {
                            // The transparent container keeps the KidsBackdrop drawing visible
                            // behind the top bar and the tab content.
                            Scaffold(
                                topBar = {
                                    ChildTopBar(
                                        activeProfile = activeProfile,
                                        watchTimeSummary = watchTimeSummary,
                                        onSwitchChildClick = {
                                            showSwitchChildDialog = true
                                        },
                                        onParentLockClick = {
                                            showParentPinDialog = true
                                        },
                                        showSearch = activeProfile?.searchEnabled ?: true,
                                        onSearchClick = {
                                            viewModel.setChildTab(if (currentChildTab == ChildTab.EXPLORE) ChildTab.HOME else ChildTab.EXPLORE)
                                        }
                                    )
                                },
                                containerColor = Color.Transparent
                            ) { paddingValues ->
                                Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
                                    // The search button toggles between the two tabs through
                                    // setChildTab, so pressing it on Explore goes back to Home.
                                    when (currentChildTab) {
                                        ChildTab.HOME -> {
                                            // Retry calls loadHomeFeed, the same call the route
                                            // effect makes, while paging uses the separate
                                            // loadMoreHome.
                                            ChildHomeScreen(
                                                videos = homeVideos,
                                                isLoading = isLoadingHome,
                                                errorMessage = homeErrorMessage,
                                                isLoadingMore = isLoadingMore,
                                                onLoadMore = { viewModel.loadMoreHome() },
                                                onRetry = { viewModel.loadHomeFeed() },
                                                onVideoSelected = { video ->
                                                    viewModel.selectVideo(video)
                                                }
                                            )
                                        }
                                        ChildTab.EXPLORE -> {
                                            // Search queries are passed straight to the view
                                            // model, and results come back through the
                                            // searchResults and isSearching states.
                                            ChildExploreScreen(
                                                activeProfile = activeProfile,
                                                searchResults = searchResults,
                                                isSearching = isSearching,
                                                onSearch = { query -> viewModel.search(query) },
                                                onVideoSelected = { video ->
                                                    viewModel.selectVideo(video)
                                                }
                                            )
                                        }
                                    }

                                    // Offline Library FAB
                                    OfflineLibraryFab(
                                        videoCount = offlineVideos.size,
                                        onClick = {
                                            viewModel.navigateTo(CurrentScreen.OfflineLibrary)
                                        },
                                        modifier = Modifier
                                            .align(AbsoluteAlignment.BottomRight)
                                            .padding(16.dp)
                                    )
                                }
                            }
                        }
                    }
                    is CurrentScreen.VideoPlayer -> {
                        // Downloaded status is found by scanning the offline list for a matching
                        // id on each recomposition. Progress is null when this video has no entry
                        // in the progress map.
                        val isDownloaded = offlineVideos.any { it.id == screen.video.id }
                        val downloadProgress = downloadProgressMap[screen.video.id]

                        // The player route reuses the shared HisnPlayer instance instead of
                        // creating its own.
                        VideoPlayerScreen(
                            video = screen.video,
                            streamDetails = selectedStreamDetails,
                            isLoadFailed = streamLoadFailed,
                            isStreamUnavailable = streamUnavailable,
                            isStreamBlocked = streamBlocked,
                            onRetryLoad = { viewModel.retryStreamLoad() },
                            evaluation = currentEvaluation,
                            player = player,
                            isParentMode = viewModel.modeManager.isParentMode,
                            activeProfile = activeProfile,
                            onBackToChild = {
                                player.pause()
                                viewModel.closePlayer()
                            },
                            onGoToChannel = if (screen.video.channelId != null) {
                                {
                                    // Playback is paused before openChannel so the audio does not
                                    // carry over to the channel route.
                                    player.pause()
                                    // The non-null assertion relies on the null check that decided
                                    // whether this lambda was created.
                                    val cId = screen.video.channelId!!
                                    val cName = screen.video.channelName ?: ""
                                    viewModel.openChannel(cId, cName)
                                }
                            } else null,
                            onReportVideo = {
                                viewModel.submitReviewRequest(screen.video)
                            },
                            onApproveVideo = {
                                viewModel.allowVideo(screen.video.id)
                            },
                            onBlockVideo = {
                                viewModel.blockVideo(screen.video.id)
                            },
                            onApproveChannel = {
                                viewModel.allowChannel(screen.video.channelId ?: "", screen.video.channelName ?: "")
                            },
                            onBlockChannel = {
                                viewModel.blockChannel(screen.video.channelId ?: "", screen.video.channelName ?: "")
                            },
                            isDownloaded = isDownloaded,
                            downloadProgress = downloadProgress,
                            onDownloadRequest = {
                                selectedStreamDetails?.let { details ->
                                    viewModel.downloadVideo(screen.video, details)
                                }
                            },
                            onDeleteOfflineRequest = {
                                viewModel.deleteOfflineVideo(screen.video.id)
                            },
                            isFavorite = isCurrentFavorite,
                            onToggleFavorite = { viewModel.toggleFavorite(screen.video) },
                            onFeedback = { decision -> viewModel.recordFeedback(screen.video, decision) }
                        )
                    }
                    is CurrentScreen.Channel -> {
                        // This flow is collected inside the Channel branch only, so the
                        // subscription lasts just while the channel route is shown.
                        val isLoadingMoreChannel by viewModel.isLoadingMoreChannel.collectAsState()
                        ChildChannelScreen(
                            channelName = screen.channelName,
                            videos = channelVideos,
                            isLoading = isLoadingChannel,
                            isLoadingMore = isLoadingMoreChannel,
                            onLoadMore = {
                                viewModel.loadMoreChannelVideos(screen.channelId, screen.channelName)
                            },
                            onBack = {
                                viewModel.navigateTo(CurrentScreen.ChildMain)
                            },
                            onVideoSelected = { video ->
                                viewModel.selectVideo(video)
                            }
                        )
                    }
                    // Offline videos play through the same selectVideo call as online ones, and
                    // deleting goes through deleteOfflineVideo with the video id.
                    CurrentScreen.OfflineLibrary -> {
                        OfflineLibraryScreen(
                            videos = offlineVideos,
                            totalStorageUsed = totalStorageUsed,
                            onBack = {
                                viewModel.navigateTo(CurrentScreen.ChildMain)
                            },
                            onPlayOfflineVideo = { video ->
                                viewModel.selectVideo(video)
                            },
                            onDeleteOfflineVideo = { videoId ->
                                viewModel.deleteOfflineVideo(videoId)
                            }
                        )
                    }
                    CurrentScreen.ParentDashboard -> {
                        // The dashboard gets the managers themselves and not collected values, so
                        // it reads and changes parent settings and watch time directly.
                        ParentDashboardScreen(
                            modeManager = viewModel.modeManager,
                            watchTimeManager = viewModel.watchTimeManager,
                            audioModelState = audioState,
                            onBack = {
                                viewModel.exitParentMode()
                            },
                            onOpenDeveloperTools = {
                                viewModel.navigateTo(CurrentScreen.DeveloperTools)
                            }
                        )
                    }
                    CurrentScreen.DeveloperTools -> {
                        // The developer tools route draws its own header instead of a Scaffold top
                        // bar, with the test screen below it.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Developer Header inside Tools
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.surface,
                                shadowElevation = 3.dp
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The header back button returns to the parent dashboard,
                                    // matching the system back key on this route.
                                    IconButton(onClick = {
                                        viewModel.navigateTo(CurrentScreen.ParentDashboard)
                                    }) {
                                        // The auto-mirrored arrow flips under right-to-left
                                        // layout, so it points the right way for the forced
                                        // direction.
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                            contentDescription = null
                                        )
                                    }
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // The header text is a fixed literal and is not loaded from
                                    // string resources.
                                    Text(
                                        text = "أدوات الفحص التقني (المطور)",
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                            }

                            // The test screen receives the same player instance as playback, so
                            // tests act on the live player state.
                            TechnicalTestScreen(
                                viewModel = testViewModel,
                                player = player
                            )
                        }
                    }
                }

                // Global Modals

                // 1. Switch Child Dialog
                if (showSwitchChildDialog) {
                    // The dialog marks the current profile by id. With no active profile, that id
                    // is null.
                    SwitchChildDialog(
                        profiles = allProfiles,
                        currentProfileId = activeProfile?.id,
                        onSwitchChild = { child ->
                            coroutineScope.launch {
                                // Activation runs inside the composition-bound coroutine, while
                                // the dialog closes right away without waiting for it to finish.
                                activateChildProfile(viewModel, child)
                            }
                            showSwitchChildDialog = false
                        },
                        onDismiss = { showSwitchChildDialog = false }
                    )
                }

                // 2. Parent PIN Login Modal
                if (showParentPinDialog) {
                    // The lockout timestamp comes from parent settings, so the dialog can refuse
                    // input until that time.
                    ParentPinDialog(
                        onDismiss = { showParentPinDialog = false },
                        onPinVerified = { pin ->
                            val unlocked = viewModel.enterParentMode(pin)
                            if (unlocked) {
                                // The dialog stays open after a wrong PIN. The boolean result is
                                // returned to the dialog so it can react to a failed attempt.
                                showParentPinDialog = false
                            }
                            unlocked
                        },
                        lockoutUntil = parentSettings.lockoutUntilTimestamp
                    )
                }

                // 3. Time Limit Exceeded Modal Alert
                if (isTimeUp) {
                    // This dialog has no dismiss callback and stays up while isTimeUp is true. It
                    // goes away only when the limit stops being exceeded or the route leaves the
                    // three child screens. Its bypass button opens the parent PIN dialog.
                    TimeUpDialog(
                        onBypassWithParentPin = {
                            showParentPinDialog = true
                        }
                    )
                }
            }
        }
    }
}
