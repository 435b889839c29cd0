package com.obbetra.hisnkids.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * Shown while today's watch limit is spent. It cannot be dismissed; only the parent PIN lets
 * watching go on.
 */
@Composable
fun TimeUpDialog(onBypassWithParentPin: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(Icons.Filled.HourglassBottom, contentDescription = null) },
        title = { Text("انتهى وقت المشاهدة لليوم") },
        text = { Text("أحسنت! حان وقت الراحة واللعب. نراك غداً.") },
        confirmButton = { Button(onClick = onBypassWithParentPin) { Text("رمز ولي الأمر") } },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}
