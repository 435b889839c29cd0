/*
 * Maps an avatar id to a fixed descriptor and draws it as a circular badge: ChildAvatarView
 * resolves the id through AvatarHelper.getAvatar, fills a circle of the requested size and centres
 * the icon inside.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Face3
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AvatarHelper {
    /**
     * The first entry doubles as the fallback for unknown ids, and lookup takes the first match,
     * so a repeated id would be shadowed; lion and cat share an icon and differ only by colour.
     */
    val ALL_AVATARS = listOf(
        AvatarDescriptor("child_boy", "طفل", Icons.Filled.Face, Color(0xFF2196F3)),
        AvatarDescriptor("child_girl", "طفلة", Icons.Filled.Face3, Color(0xFFE91E63)),
        AvatarDescriptor("star", "نجمة", Icons.Filled.Star, Color(0xFFFFB300)),
        AvatarDescriptor("moon", "قمر", Icons.Filled.NightsStay, Color(0xFF5C6BC0)),
        AvatarDescriptor("lion", "أسد", Icons.Filled.Pets, Color(0xFFFF7043)),
        AvatarDescriptor("cat", "قطة", Icons.Filled.Pets, Color(0xFF26A69A)),
        AvatarDescriptor("rocket", "صاروخ", Icons.Filled.RocketLaunch, Color(0xFFAB47BC)),
        AvatarDescriptor("book", "كتاب", Icons.Filled.AutoStories, Color(0xFF43A047)),
    )

    /**
     * An unknown or empty id, e.g. "dog", yields the child_boy descriptor, so the view always has
     * something to draw.
     */
    fun getAvatar(id: String): AvatarDescriptor =
        ALL_AVATARS.find { it.id == id } ?: ALL_AVATARS.first()
}

@Composable
fun ChildAvatarView(
    avatarId: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
) {
    val avatar = AvatarHelper.getAvatar(avatarId)
    // Clipping before background keeps the colour inside the circle instead of the square bounds.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(avatar.backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 60% of the badge, 28.8dp at the default 48dp; the Arabic name serves as
        // its accessibility description.
        Icon(
            imageVector = avatar.icon,
            contentDescription = avatar.nameArabic,
            modifier = Modifier.size(size * 0.6f),
            tint = avatar.iconColor,
        )
    }
}
