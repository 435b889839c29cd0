/*
 * Hosts the app's one Compose screen in full-screen mode. It builds a player and two view models
 * from dependencies held by the HisnApp application, then renders MainScreen inside a theme.
 * Parent settings collected from the mode manager turn on a dark theme during configured night
 * hours, add an optional orange warm-filter overlay and cap the window's brightness. A
 * LaunchedEffect copies the brightness cap into a field, and resume applies it again, while the
 * status bar is hidden on create, on resume and when focus returns.
 */
package com.obbetra.hisnkids

import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.obbetra.hisnkids.playback.DefaultPlaybackManager
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.MainScreen
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.test.TestScreenViewModel
import com.obbetra.hisnkids.ui.theme.HisnKidsTheme
import java.util.Calendar
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    private lateinit var player: HisnPlayer
    private lateinit var mainViewModel: MainViewModel
    private lateinit var testViewModel: TestScreenViewModel
    /**
     * Percent cap last copied from the settings; 100 means no cap until the composition's effect
     * writes the real value.
     */
    private var brightnessCapPercent: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars()

        // ── Acquire dependencies from Application ─────────────────────────
        val app = application as HisnApp

        player = HisnPlayer(this, app.audioController)
        // The same DefaultPlaybackManager serves as both playback controller and playback
        // repository for the test view model, so both roles share one player.
        val playbackManager = DefaultPlaybackManager(player)

        testViewModel = TestScreenViewModel(
            videoRepository  = app.videoRepository,
            modeManager      = app.modeManager,
            contentPolicy    = app.contentPolicy,
            playbackController = playbackManager,
            playbackRepository = playbackManager
        )

        mainViewModel = MainViewModel(
            modeManager           = app.modeManager,
            contentPolicy         = app.contentPolicy,
            videoRepository       = app.videoRepository,
            recommendationEngine  = app.recommendationEngine,
            watchTimeManager      = app.watchTimeManager,
            offlineVideoManager   = app.offlineVideoManager
        )

        setContent {
            val settings by app.modeManager.parentSettings.collectAsState()
            // Re-read the current hour once a minute so night mode follows the clock
            val hourNow by produceState(initialValue = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                while (true) {
                    delay(60_000)
                    value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                }
            }
            val isNightByTime = settings.nightModeEnabled &&
                isNightHour(hourNow, settings.nightStartHour, settings.nightEndHour)
            // Night hours can only force dark mode on; outside them the system theme still
            // decides.
            val darkTheme = isNightByTime || isSystemInDarkTheme()
            HisnKidsTheme(darkTheme = darkTheme) {
                // Keyed on the cap, so it reruns only when that setting changes; the field is
                // written first because applyBrightnessCap reads the field, not the settings.
                LaunchedEffect(settings.maxBrightnessPercent) {
                    brightnessCapPercent = settings.maxBrightnessPercent
                    applyBrightnessCap()
                }
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    MainScreen(
                        viewModel = mainViewModel,
                        testViewModel = testViewModel,
                        player = player
                    )
                    // Drawn after MainScreen in the same Box, so it covers the whole screen; alpha
                    // is clamped to 0.1–0.3, so a strength of 0.5 draws at 0.3.
                    if (settings.eyeWarmFilterEnabled) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Color(0xFFFFA726).copy(
                                        alpha = settings.eyeWarmFilterStrength.coerceIn(0.1f, 0.3f)
                                    )
                                )
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles windows that wrap past midnight: start 20 and end 6 count hours 22 and 3 as night
     * but not 12, while equal start and end give an empty range and never night.
     */
    private fun isNightHour(hour: Int, start: Int, end: Int): Boolean {
        return if (start <= end) hour in start until end else hour >= start || hour < end
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        applyBrightnessCap()
        mainViewModel.refreshWatchTime()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Bars reappear briefly on swipe; only the status bar is hidden, so the navigation bar
            // stays.
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.statusBars())
        }
    }

    private fun applyBrightnessCap() {
        // Clamped to 20–100 percent, so a setting of 50 gives 0.5 and 5 gives 0.2.
        val cap = (brightnessCapPercent.coerceIn(20, 100) / 100f)
        val systemBrightness = try {
            // Read as a 0–255 value, so a raw 204 gives 0.8; a missing setting counts as full
            // brightness, so the cap still applies.
            val raw = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            (raw / 255f)
        } catch (_: Settings.SettingNotFoundException) {
            1f
        }
        val params = window.attributes
        // Never force brightness above device level; only lower caps are honored.
        params.screenBrightness = if (cap >= 1f || systemBrightness <= cap) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            cap
        }
        window.attributes = params
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player that MainScreen received, once the activity is gone.
        player.release()
    }
}
