/*
 * Renders one child profile as a card row: avatar, a text column with the name and profile
 * settings, then either a select button or an active marker, and a delete button while more than
 * one profile exists. It holds no state and hands selection and deletion back to the caller
 * through the two callbacks, each given the shown profile.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.components.ChildAvatarView

@Composable
fun ColumnScope.ChildCardContent(
    profile: ChildProfile,
    isActive: Boolean,
    onSelectProfile: (ChildProfile) -> Unit,
    allProfiles: List<ChildProfile>,
    onDeleteProfile: (ChildProfile) -> Unit
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        ChildAvatarView(avatarId = profile.avatar, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column whatever width the avatar, spacer and trailing controls
        // leave, pushing those controls to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = profile.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(text = "العمر: ${profile.computedAge} سنوات (${profile.ageGroup.displayNameArabic})", style = MaterialTheme.typography.bodySmall)
            // The search flag picks one of two labels, and the duration is shown as the raw
            // minutes value.
            Text(text = "البحث: ${if (profile.searchEnabled) "مسموح" else "ممنوع"} • المقاطع: ${profile.maximumVideoDurationMinutes} د", style = MaterialTheme.typography.bodySmall)
        }
        // Only an inactive profile gets a select button, so the active one cannot be reselected.
        if (!isActive) {
            OutlinedButton(onClick = { onSelectProfile(profile) }) { Text("تحديد") }
        } else {
            Text("النشط حالياً ✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        // The last remaining profile cannot be deleted
        if (allProfiles.size > 1) {
            IconButton(onClick = { onDeleteProfile(profile) }) { Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error) }
        }
    }
}
