/*
 * Shows a single-field message composer and a card for one message. The typed text lives in
 * remembered state, and one FocusRequester is shared by the start-up effect, the field and the
 * button. The Done key only hides the keyboard. The button empties non-blank text and puts focus
 * back in the field. MessageItem draws one message string as white padded text.
 */
package ru.ixdaza.mdm.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MessagingScreen() {
    // The text survives recomposition but not a configuration change, because it is held by
    // remember and not rememberSaveable.
    var state by remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // This can be null, and then the Done action does nothing.
    val controller = LocalSoftwareKeyboardController.current

    // фокус при старте
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the screen enters composition and not
        // on every keystroke.
        requester.requestFocus()
    }

    Column(modifier = Modifier.padding(16.dp)) {

        // The requester must be attached through this modifier before requestFocus can target the
        // field.
        TextField(
            value = state,
            onValueChange = { state = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester),
            placeholder = { Text("Message") },
            keyboardOptions = KeyboardOptions.Default.copy(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { controller?.hide() }
            )
        )

        Spacer(Modifier.height(8.dp))

        // Blank input such as "   " leaves the text and focus as they are; other input is cleared
        // and the field is focused again so typing can go on.
        Button(
            onClick = {
                if (state.isNotBlank()) {
                    state = ""
                    requester.requestFocus() // вернуть фокус
                }
            }
        ) {
            Text("Отправить")
        }
    }
}

@Composable
fun MessageItem(
    message: String
) {
    // The padding before background leaves a 4dp transparent gap between items, and the padding
    // after it adds 12dp of white space around the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Color.White)
            .padding(12.dp)
    ) {
        Text(
            text = message,
            fontSize = 16.sp
        )
    }
}
