@file:JvmName("AvatarHelperKt")

package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ChildAvatarView(
    avatarId: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
) {
    // Unknown ids draw the first avatar instead of failing.
    val avatar = AvatarHelper.getAvatar(avatarId)
    // Clip comes before background so the color fills only the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(avatar.backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 60% of the circle: 48dp gives 28.8dp.
        Icon(
            imageVector = avatar.icon,
            contentDescription = avatar.nameArabic,
            modifier = Modifier.size(size * 0.6f),
            tint = avatar.iconColor,
        )
    }
}
