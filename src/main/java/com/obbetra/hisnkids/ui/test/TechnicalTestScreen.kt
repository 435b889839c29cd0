/*
 * Draws one scrolling test screen that shows the state of a TestScreenViewModel and plays video
 * through the ExoPlayer held by a HisnPlayer. Four state flows are collected at the top. Every
 * button, text edit and slider move is sent back to the view model as a call, so the screen
 * changes only when the view model publishes new state. Top to bottom it shows a mode header, a
 * URL card that starts extraction, and a results card with the policy decision that appears only
 * after extraction has produced details. Last comes the player card, with transport controls,
 * audio mode buttons, simulated delay buttons and a live PCM diagnostics readout. formatMs turns
 * millisecond positions into the minutes:seconds text of the time label.
 */
package com.obbetra.hisnkids.ui.test

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VolumeMute
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.playback.HisnPlayer

/**
 * Takes the view model for all state and actions, and takes the player only to hand its exoPlayer
 * to a PlayerView. Nothing in this function starts, stops or seeks playback itself; each of those
 * goes through a view model call.
 */
@Composable
fun TechnicalTestScreen(
    viewModel: TestScreenViewModel,
    player: HisnPlayer
) {
    // collectAsState with no initial value is the StateFlow overload, so each read starts from the
    // flow's current value. Because all four are read in this one function body, any emission,
    // including frequent playback position updates, recomposes this function.
    val uiState by viewModel.uiState.collectAsState()
    val mode by viewModel.currentMode.collectAsState()
    val activeProfile by viewModel.activeProfile.collectAsState()
    val playbackState by viewModel.playbackState.collectAsState()

    // Remembered so the scroll offset survives recomposition, and playback updates do not jump the
    // list back to the top.
    val scrollState = rememberScrollState()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // spacedBy(16.dp) puts the gaps between the cards, so no card needs its own outer margin;
        // fillMaxSize comes before verticalScroll so the viewport is the screen size while the
        // content can be taller.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header with Mode Toggle
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (mode == KidsMode.CHILD) Color(0xFFE8F5E9) else Color(0xFFFFF3E0)
                )
            ) {
                // SpaceBetween puts the title column and the mode button on opposite edges of the
                // header, whichever layout direction is active.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "حصن (Hisn Kids) - شاشة الاختبار الفني",
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            color = Color(0xFF1B5E20)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // This label, the card background and the button colours all test only for
                        // KidsMode.CHILD, so any other mode value is drawn with the parent
                        // styling.
                        Text(
                            text = "الوضع: ${if (mode == KidsMode.CHILD) "وضع الأطفال (افتراضي)" else "وضع الوالدين"}",
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp,
                            color = if (mode == KidsMode.CHILD) Color(0xFF2E7D32) else Color(0xFFE65100)
                        )
                        // activeProfile is a delegated local, so this null check cannot smart-cast
                        // it; the ?. calls below are still needed for the code to compile.
                        if (activeProfile != null) {
                            Text(
                                text = "الملف النشط: ${activeProfile?.name} (سنة الميلاد: ${activeProfile?.birthYear})",
                                fontSize = 12.sp,
                                color = Color.DarkGray
                            )
                        }
                    }

                    // The button only asks the view model to toggle. The new mode comes back
                    // through currentMode, and that recolours the card, the mode text and this
                    // button.
                    OutlinedButton(
                        onClick = { viewModel.toggleMode() },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = if (mode == KidsMode.CHILD) Color(0xFF2E7D32) else Color(0xFFE65100)
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Security,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = if (mode == KidsMode.CHILD) "دخول الوالدين" else "عودة للأطفال",
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // Step 1: URL Input & Extraction
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "1. استخراج الفيديو (NewPipeExtractor)",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )

                    // A controlled field: it shows uiState.urlInput and reports each edit to
                    // onUrlChange, so typed text appears only after the view model writes it back
                    // into uiState.
                    OutlinedTextField(
                        value = uiState.urlInput,
                        onValueChange = { viewModel.onUrlChange(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رابط يوتيوب للاختبار") },
                        singleLine = true
                    )

                    // Enabled only while no extraction is running and the URL holds non-whitespace
                    // text. That blocks a second extractVideo call while one is running, and
                    // blocks input like "   ", where isNotBlank is false.
                    Button(
                        onClick = { viewModel.extractVideo() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isExtracting && uiState.urlInput.isNotBlank()
                    ) {
                        // While isExtracting is true, the label becomes a 20dp white spinner plus
                        // progress text inside the same button, so the button keeps its place in
                        // the layout.
                        if (uiState.isExtracting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("جارٍ الاستخراج...")
                        } else {
                            Text("استخراج بيانات الفيديو")
                        }
                    }

                    // Shown whenever extractionError is non-null, whether or not a results card
                    // from earlier details is also shown below.
                    if (uiState.extractionError != null) {
                        Text(
                            text = "خطأ: ${uiState.extractionError}",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // Step 2: Results Inspection
            val details = uiState.extractedDetails
            // details is copied into a local val above so this null check smart-casts it; until
            // extractedDetails is set, the whole results card is left out of the layout.
            if (details != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "2. بيانات الفيديو المستخرجة",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )

                        // Thumbnail Coil Preview
                        if (details.thumbnailUrl != null) {
                            // Coil loads the thumbnail from its URL off the main thread; Crop
                            // fills the fixed 180dp height and trims the overflow instead of
                            // letterboxing.
                            AsyncImage(
                                model = details.thumbnailUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(180.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }

                        Text(
                            text = details.title,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                        // A null channelName falls back to placeholder text. durationSeconds is
                        // printed as a raw count of seconds, unlike the mm:ss format of the player
                        // time label.
                        Text(
                            text = "القناة: ${details.channelName ?: "غير معروف"} | المدة: ${details.durationSeconds} ثانية",
                            fontSize = 13.sp,
                            color = Color.Gray
                        )

                        // Policy decision card
                        val policy = uiState.policyEvaluation
                        // The policy box sits inside the results card, so it can appear only when
                        // details exist as well. allow is true only for PolicyDecision.ALLOW, and
                        // every other decision gets the red styling.
                        if (policy != null) {
                            val allow = policy.decision == PolicyDecision.ALLOW
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        color = if (allow) Color(0xFFE8F5E9) else Color(0xFFFFEBEE),
                                        shape = RoundedCornerShape(6.dp)
                                    )
                                    .padding(8.dp)
                            ) {
                                // The decision and reason go in through string templates, so the
                                // text is their toString output, an enum's constant name in the
                                // case of the decision.
                                Text(
                                    text = "قرار أمان الأطفال: ${policy.decision} (${policy.reason})",
                                    color = if (allow) Color(0xFF2E7D32) else Color(0xFFC62828),
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp
                                )
                            }
                        }

                        // The screen does not enable or disable this button from the policy
                        // result; a tap always calls playVideo.
                        Button(
                            onClick = { viewModel.playVideo() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = null)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("مشغل الفيديو جاهز (انظر أدناه)")
                        }
                    }
                }
            }

            // Step 3: ExoPlayer & Real-time Audio Processing Handling
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "3. مشغل Media3 ExoPlayer والتحكم بالصوت",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )

                    // Actual ExoPlayer View bound to custom HisnPlayer
                    AndroidView(
                        factory = { context ->
                            PlayerView(context).apply {
                                // The factory runs only when the PlayerView is first created. The
                                // update block reassigns the same property on each recomposition,
                                // so the view follows whatever exoPlayer returns at that moment.
                                this.player = player.exoPlayer
                                useController = false // Custom controls are drawn below
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black),
                        update = { view ->
                            view.player = player.exoPlayer
                        }
                    )

                    // Media Controls
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and its description follow playbackState.isPlaying, so they
                        // change only after the view model publishes the new state. The slider
                        // below uses the default 0 to 1 range: dragging to 0.25 on a 200000 ms
                        // video gives seekTo(50000), and seekTo is called on every drag change;
                        // with durationMs 0, every position maps to 0.
                        IconButton(onClick = { viewModel.togglePlayPause() }) {
                            Icon(
                                imageVector = if (playbackState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playbackState.isPlaying) "Pause" else "Play",
                                modifier = Modifier.size(32.dp)
                            )
                        }

                        // Time tracking
                        Text(
                            text = "${formatMs(playbackState.currentPositionMs)} / ${formatMs(playbackState.durationMs)}",
                            fontSize = 13.sp
                        )

                        // Mute indicator
                        Icon(
                            imageVector = if (playbackState.audioMode == AudioProcessingMode.MUTE) Icons.Filled.VolumeMute else Icons.Filled.VolumeUp,
                            contentDescription = null,
                            tint = if (playbackState.audioMode == AudioProcessingMode.MUTE) Color.Red else Color.DarkGray
                        )
                    }

                    // Progress Seek Bar
                    Slider(
                        value = playbackState.progress,
                        onValueChange = { progress ->
                            val targetMs = (progress * playbackState.durationMs).toLong()
                            viewModel.seekTo(targetMs)
                        },
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Real-time Audio Processor Custom Controls
                    Text(
                        text = "أنماط معالجة الصوت (Audio Processing Modes):",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp
                    )
                    // Five weighted buttons share the row: TEST_GAIN has weight 1.2 out of a total
                    // of 5.2, so it gets about 23% of the width after spacing and each of the
                    // others about 19%. Only the first three choose their colour from
                    // playbackState.audioMode; the last two use one fixed colour.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button only calls setAudioMode with its enum value; the factor
                        // shown in the label is plain text, and this screen applies no gain
                        // itself.
                        Button(
                            onClick = { viewModel.setAudioMode(AudioProcessingMode.ORIGINAL) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (playbackState.audioMode == AudioProcessingMode.ORIGINAL) Color(0xFF2C3E50) else Color.LightGray
                            )
                        ) { Text("أصلي\n(1.0x)", fontSize = 10.sp) }

                        Button(
                            onClick = { viewModel.setAudioMode(AudioProcessingMode.TEST_GAIN) },
                            modifier = Modifier.weight(1.2f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (playbackState.audioMode == AudioProcessingMode.TEST_GAIN) Color(0xFFD35400) else Color.LightGray
                            )
                        ) { Text("تضخيم واضح\n(Gain 2.5x)", fontSize = 10.sp) }

                        Button(
                            onClick = { viewModel.setAudioMode(AudioProcessingMode.MUTE) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (playbackState.audioMode == AudioProcessingMode.MUTE) Color(0xFFC0392B) else Color.LightGray
                            )
                        ) { Text("كتم\n(Mute 0.0x)", fontSize = 10.sp) }

                        Button(
                            onClick = { viewModel.setAudioMode(AudioProcessingMode.REDUCE_MUSIC) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFBDC3C7)
                            )
                        ) { Text("كتم الموسيقى\n(Ducking)", fontSize = 10.sp) }

                        Button(
                            onClick = { viewModel.setAudioMode(AudioProcessingMode.VOICE_ONLY) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFBDC3C7)
                            )
                        ) { Text("صوت فقط\n(Cut HF/LF)", fontSize = 10.sp) }
                    }

                    // Latency Simulation controls
                    Text(
                        text = "محاكاة تأخير معالجة الصوت (Phase C Latency Injection):",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp
                    )
                    // Six buttons of equal weight. A button is highlighted when its option equals
                    // the published playbackState.simulatedDelayMs exactly, so a delay value that
                    // is not in the list highlights none of them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The offered simulated delays, in milliseconds; each is passed unchanged
                        // to setSimulatedDelay.
                        val delayOptions = listOf(0L, 10L, 25L, 50L, 100L, 250L)
                        delayOptions.forEach { delayMs ->
                            val isSelected = playbackState.simulatedDelayMs == delayMs
                            // Selected and unselected buttons set both container and content
                            // colours, so the text stays readable on the purple and the light grey
                            // backgrounds.
                            Button(
                                onClick = { viewModel.setSimulatedDelay(delayMs) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isSelected) Color(0xFF8E44AD) else Color(0xFFECEFF1),
                                    contentColor = if (isSelected) Color.White else Color.Black
                                )
                            ) {
                                Text(
                                    text = if (delayMs == 0L) "0ms" else "${delayMs}ms",
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }

                    // uiState is a delegated local, so this check cannot smart-cast
                    // audioStatusMessage; the !! below relies on the check reading the same
                    // uiState snapshot within this composition.
                    if (uiState.audioStatusMessage != null) {
                        Text(
                            text = uiState.audioStatusMessage!!,
                            color = Color(0xFF2980B9),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // PCM Diagnostics panel
                    val diag = playbackState.pcmDiagnostics
                    // Drawn whether or not audio has started; before the processor is configured,
                    // it shows the waiting text for the sample rate and whatever defaults diag
                    // holds.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F6F7))
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = "تشخيصات تدفق PCM الحية (HisnAudioProcessor):",
                                color = Color(0xFF34495E),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // A sampleRateHz of zero or less is shown as waiting for setup rather
                            // than "0 Hz"; the channel count and the encoding name are printed as
                            // they are.
                            Text(
                                text = "معدل العينات: ${if (diag.sampleRateHz > 0) diag.sampleRateHz.toString() + " Hz" else "بانتظار التهيئة"} | القنوات: ${diag.channelCount} | الترميز: ${diag.encodingName}",
                                color = Color.DarkGray,
                                fontSize = 11.sp
                            )
                            // %.1f needs a floating-point argument and rounds to one decimal, so
                            // 12.34 seconds shows as 12.3. The buffer size and frame total are
                            // printed as raw integers.
                            Text(
                                text = "حجم المخزن الأخير: ${diag.lastInputBufferSize} بايت | الإطارات المعالجة: ${diag.totalFramesProcessed} (${String.format("%.1f", diag.durationProcessedSeconds)} ثانية)",
                                color = Color.DarkGray,
                                fontSize = 11.sp
                            )
                            // The average is shown with two decimals, and the maximum and last
                            // times as they are, all in microseconds. String.format with no locale
                            // argument formats with the default locale.
                            Text(
                                text = "زمن التنفيذ: متوسط ${String.format("%.2f", diag.avgExecutionTimeUs)} µs | أقصى ${diag.maxExecutionTimeUs} µs | الأخير ${diag.lastExecutionTimeUs} µs",
                                color = Color.DarkGray,
                                fontSize = 11.sp
                            )
                            // This notice depends on the simulatedDelayMs in the diagnostics,
                            // while the highlighted delay button depends on
                            // playbackState.simulatedDelayMs.
                            if (diag.simulatedDelayMs > 0L) {
                                Text(
                                    text = "تأخير مصطنع مفعّل: ${diag.simulatedDelayMs} ms (اختبار A/V Sync)",
                                    color = Color(0xFF8E44AD),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Player errors show at the bottom of the player card, apart from the
                    // extraction error in step 1.
                    if (playbackState.error != null) {
                        Text(
                            text = "خطأ في المشغل: ${playbackState.error}",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Integer division drops partial seconds: 125999 ms gives s=125, m=2, rem=5 and the text "02:05".
 * Minutes never roll over into hours, so 3725000 ms gives "62:05"; %02d pads to two digits but
 * allows more.
 */
private fun formatMs(ms: Long): String {
    val s = ms / 1000
    val m = s / 60
    val rem = s % 60
    return String.format("%02d:%02d", m, rem)
}
