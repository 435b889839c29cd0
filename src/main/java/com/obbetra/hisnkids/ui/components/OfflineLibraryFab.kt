/*
 * Draws a green floating action button with an offline-download icon that calls onClick. The count
 * it shows comes from the caller.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * Opens the offline library; the badge counts the downloaded videos.
 */
@Composable
fun OfflineLibraryFab(
    videoCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    FloatingActionButton(onClick = onClick, modifier = modifier, containerColor = KidsPalette.Grass, contentColor = Color.White) {
        // The badge appears only for a positive count, so 0 shows the bare icon.
        BadgedBox(badge = { if (videoCount > 0) Badge { Text("$videoCount") } }) {
            Icon(Icons.Filled.DownloadForOffline, contentDescription = "المقاطع المحفوظة")
        }
    }
}
