package com.obbetra.hisnkids.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One avatar a child can pick: its stored id, Arabic name, icon and circle colour.
 */
data class AvatarDescriptor(
    val id: String,
    val nameArabic: String,
    val icon: ImageVector,
    val backgroundColor: Color,
    val iconColor: Color = Color.White
)
