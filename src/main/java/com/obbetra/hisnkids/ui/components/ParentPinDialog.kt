/*
 * Draws a PIN dialog whose state is the typed digits, a wrong-PIN flag and a clock value that
 * drives the lockout countdown. The caller's onPinVerified decides each attempt, and lockoutUntil
 * is read as a wall-clock time in milliseconds. While that time lies ahead, the dialog shows the
 * remaining seconds and disables the enter button.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Asks for the parent PIN. [onPinVerified] returns whether the PIN opened parent mode; a wrong PIN
 * shows an error, and while [lockoutUntil] lies ahead the dialog counts down instead.
 */
@Composable
fun ParentPinDialog(
    onDismiss: () -> Unit,
    onPinVerified: (String) -> Boolean,
    lockoutUntil: Long
) {
    // Held only in composition, so each attempt and each new showing of the dialog starts empty.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Kept in state so that the countdown loop below, by updating it, makes the dialog recompose.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1, and 0
    // or a past time gives 0 through coerceAtLeast.
    val lockedSeconds = ((lockoutUntil - now + 999) / 1000).coerceAtLeast(0)
    // Restarts whenever lockoutUntil changes. It refreshes the clock every 500 ms until the
    // lockout passes, then takes one last reading so lockedSeconds reaches 0 and the button is
    // enabled again.
    LaunchedEffect(lockoutUntil) {
        now = System.currentTimeMillis()
        while (System.currentTimeMillis() < lockoutUntil) {
            delay(500)
            now = System.currentTimeMillis()
        }
        now = System.currentTimeMillis()
    }
    // Back or a tap outside calls onDismiss. The confirm button passes the PIN, sets the wrong
    // flag from the result and always clears the field, and it stays disabled while the field is
    // empty or a lockout runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("رمز ولي الأمر") },
        text = {
            Column {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8); wrong = false },
                    label = { Text("الرمز") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().testTag("parentPin")
                )
                // The lockout message takes precedence over the wrong-PIN message.
                if (lockedSeconds > 0) {
                    Text("محاولات كثيرة خاطئة. حاول بعد $lockedSeconds ثانية", color = MaterialTheme.colorScheme.error)
                } else if (wrong) {
                    Text("الرمز غير صحيح", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    wrong = !onPinVerified(pin)
                    pin = ""
                },
                enabled = pin.isNotEmpty() && lockedSeconds == 0L
            ) { Text("دخول") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        // Sized by the dialog's content rather than the platform's default width: a text field in a
        // default-width dialog keeps re-measuring under Robolectric.
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
