/*
 * Builds the child-facing top bar as a single horizontal row: a star that keeps swinging, the app
 * title, an optional chip for the active child, then a flexible gap that pushes an optional
 * watch-time badge, an optional search button and the parent-lock button to the end edge. All data
 * comes in through parameters, and taps go back out only through the callbacks, so the bar holds
 * no state of its own beyond the logo animation. BubbleButton is the shared round button used for
 * both action icons.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetra.hisnkids.kids.manager.WatchTimeSummary
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * Top bar: a gradient strip with the logo, the current child (tap it to switch
 * children), and bubbly actions — search and parent lock.
 *
 * The optional remaining-watch-time badge only shows when a daily limit is active
 * (see [com.obbetra.hisnkids.kids.manager.WatchTimeSummary.dailyLimitMinutes]).
 */
@Composable
fun ChildTopBar(
    activeProfile: ChildProfile?,
    watchTimeSummary: WatchTimeSummary?,
    onSwitchChildClick: () -> Unit,
    onParentLockClick: () -> Unit,
    showSearch: Boolean = true,
    onSearchClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Wiggling star logo.
    val infiniteTransition = rememberInfiniteTransition(label = "logo")
    // Swings between -12 and 12 degrees over 900 ms and then back, forever. The value is read
    // through a delegate during composition, so each new animation frame recomposes this function.
    val wiggle by infiniteTransition.animateFloat(
        initialValue = -12f,
        targetValue = 12f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "wiggle"
    )

    // The transparent colour lets the Row's gradient show through. Because Surface clips its
    // content to its shape, the gradient gets 32 dp rounded bottom corners, and the 8 dp shadow
    // follows that outline.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        // Modifier order matters here. The background comes before statusBarsPadding, so the
        // gradient extends under the status bar while the content sits below it. The inner padding
        // is then added on top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primary,
                            KidsPalette.Bubblegum,
                            KidsPalette.Coral
                        )
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "⭐",
                fontSize = 26.sp,
                modifier = Modifier.rotate(wiggle)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "حِصْن",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.width(12.dp))

            // With a null profile no chip is drawn, so onSwitchChildClick cannot be reached from
            // this bar.
            if (activeProfile != null) {
                // Clipping comes before background and clickable, so the fill and the touch ripple
                // stay inside the pill. RoundedCornerShape(50) is a percentage, which gives fully
                // round ends. Padding comes after clickable, so the padded area also responds to
                // taps.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.9f))
                        .clickable(onClick = onSwitchChildClick)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ChildAvatarView(
                        activeProfile.avatar,
                        size = 30.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = activeProfile.name,
                        color = Color(0xFF2B2250),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }

            // This weighted spacer takes all width left over by the other children. That pushes
            // everything after it to the end edge, and the chip then sits next to the title.
            Spacer(Modifier.weight(1f))

            // The badge needs a summary and a daily limit above zero. A limit of zero or less
            // hides it, whatever the remaining minutes are.
            if (watchTimeSummary != null && watchTimeSummary.dailyLimitMinutes > 0) {
                // Ten minutes or fewer switches both the background and the icon and text colours
                // to the warning set. For example, 10 remaining is low and 11 is normal, and 0
                // counts as low.
                val low = watchTimeSummary.remainingMinutesToday <= 10
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (low) Color(0xFFFFE0DC) else Color(0xFFFFF3C4))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.HourglassTop,
                        contentDescription = "الوقت المتبقي",
                        modifier = Modifier.size(18.dp),
                        tint = if (low) Color(0xFFD32F2F) else Color(0xFF8A5A00)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "${watchTimeSummary.remainingMinutesToday} د",
                        color = if (low) Color(0xFFD32F2F) else Color(0xFF8A5A00),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The gap sits inside the branch, so it only appears when the badge is shown and
                // never leaves an empty space before the buttons.
                Spacer(Modifier.width(8.dp))
            }

            // When showSearch is false, both the button and its trailing gap disappear, and
            // onSearchClick is never used.
            if (showSearch) {
                BubbleButton(
                    color = KidsPalette.Sun,
                    onClick = onSearchClick
                ) {
                    Icon(Icons.Filled.Search, contentDescription = "بحث", tint = KidsPalette.Coral)
                }
                Spacer(Modifier.width(8.dp))
            }

            // The lock button is always drawn, whatever the profile, the summary or showSearch, so
            // the parent callback stays reachable in every state.
            BubbleButton(
                color = Color.White.copy(alpha = 0.9f),
                onClick = onParentLockClick
            ) {
                Icon(Icons.Filled.Lock, contentDescription = "قفل الوالدين", tint = KidsPalette.Coral)
            }
        }
    }
}

/**
 * Wraps IconButton as a fixed 44 dp circle filled with the given colour. The caller's modifier is
 * applied first, before the size, clip and background are chained on.
 */
@Composable
fun BubbleButton(
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Clipping before background makes the fill circular instead of square. IconButton centres the
    // content slot inside the circle.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(color)
    ) {
        content()
    }
}
