/*
 * Draws a dialog with one tappable row per child profile, showing the avatar and name, and marks
 * the row whose id matches currentProfileId. A tap only reports the chosen profile to the caller.
 * The dialog closes through onDismiss, from the close button or by dismissal.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.kids.model.ChildProfile

/**
 * Lists every child profile; tapping one makes it the active child.
 */
@Composable
fun SwitchChildDialog(
    profiles: List<ChildProfile>,
    currentProfileId: Long?,
    onSwitchChild: (ChildProfile) -> Unit,
    onDismiss: () -> Unit
) {
    // With an empty profile list, only the title and the close button are shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("من يشاهد الآن؟") },
        text = {
            Column {
                // All rows sit in a plain Column that is not lazy, so every profile is composed at
                // once.
                profiles.forEach { profile ->
                    val current = profile.id == currentProfileId
                    // The whole row is the tap target. Tapping the current child also calls
                    // onSwitchChild.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSwitchChild(profile) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Avatar drawn at 40 dp, followed by a 12 dp gap before the name.
                        ChildAvatarView(profile.avatar, size = 40.dp)
                        Spacer(Modifier.width(12.dp))
                        // The current child gets a check mark, bold text and the primary colour. A
                        // null currentProfileId marks no row.
                        Text(
                            text = if (current) "${profile.name} ✓" else profile.name,
                            fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } }
    )
}
