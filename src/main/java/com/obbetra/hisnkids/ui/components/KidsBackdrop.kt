package com.obbetra.hisnkids.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.PI
import kotlin.math.sin

private val drifters = listOf(
    Drifter(0.05f, 0.1f, 1f, 1f, 1f),
    Drifter(0.4f, 0.22f, 2f, 0.7f, 2f),
    Drifter(0.72f, 0.08f, 1f, 1.2f, 1f),
    Drifter(0.2f, 0.45f, 2f, 0.8f, 3f),
    Drifter(0.85f, 0.55f, 1f, 0.9f, 2f),
    Drifter(0.55f, 0.72f, 2f, 1.1f, 1f),
    Drifter(0.1f, 0.85f, 1f, 0.7f, 3f),
    Drifter(0.9f, 0.92f, 2f, 1f, 2f),
)

/**
 * A gradient sky behind [content]: twinkling stars in a dark theme,
 * slowly drifting clouds in a light theme.
 */
@Composable
fun KidsBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The theme is read from the background brightness, not from a system dark-mode flag.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val sky = if (dark) listOf(Color(0xFF211C78), Color(0xFF14123A))
    else listOf(Color(0xFF9BD8FF), Color(0xFFFFF3C4))

    val infinite = rememberInfiniteTransition(label = "backdrop")
    // Ten 60 s loops per restart: speeds in tenths then move each cloud a whole number of spans,
    // so it wraps off-screen instead of jumping back.
    val phase by infinite.animateFloat(
        0f, 10f, infiniteRepeatable(tween(600_000, easing = LinearEasing), RepeatMode.Restart), label = "phase",
    )
    // light mode: x-offset + bob; dark mode: a dedicated per-star twinkle driver.
    val twinkle by infinite.animateFloat(
        0f, 1f, infiniteRepeatable(tween(3_000, easing = LinearEasing), RepeatMode.Restart), label = "twinkle",
    )

    Box(modifier = modifier.fillMaxSize().background(Brush.verticalGradient(sky))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drifters.forEachIndexed { i, s ->
                val r = s.size * size.minDimension * 0.06f
                if (dark) {
                    // Alpha swings between 0.35 and 0.9 every 3 s. Adding the index offsets each
                    // star so they don't pulse in unison.
                    val tw = 0.35f + 0.55f * (0.5f + 0.5f * sin((twinkle * 2f * PI + i).toFloat()))
                    drawCircle(color = Color(0xFFFFF3B0).copy(alpha = tw), radius = r * 0.35f,
                        center = Offset(s.x * size.width, s.y * size.height))
                } else {
                    // clouds wrap around horizontally, with a margin so they leave and enter off-screen
                    val span = size.width + r * 6f
                    // Centre runs from -3r to width+3r, so a puff (reaching 1.9r from cx) is fully
                    // off-screen when it wraps. Example: x=0.4, speed=0.7, phase=0.5 gives 0.75 of
                    // span.
                    val cx = ((s.x + phase * s.speed) % 1f) * span - r * 3f
                    // Bob is ±10px. Whole-number bob values complete full sine cycles per phase
                    // loop, so height matches when phase restarts.
                    val cy = s.y * size.height + 10f * sin((phase * 2f * PI * s.bob + i).toFloat())
                    val c = Color.White.copy(alpha = 0.55f)
                    drawCircle(color = c, radius = r * 1.1f, center = Offset(cx, cy))
                    drawCircle(color = c, radius = r * 0.85f, center = Offset(cx - r, cy + r * 0.25f))
                    drawCircle(color = c, radius = r * 0.9f, center = Offset(cx + r, cy + r * 0.2f))
                }
            }
        }
        // Content is drawn after the Canvas, so it sits above the sky.
        content()
    }
}
