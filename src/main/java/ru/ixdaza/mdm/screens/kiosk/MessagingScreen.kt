/*
 * Shows a kiosk form where the user types a message of up to 255 characters and sends it through
 * KioskViewModel.sendMessage. The typed text lives in local Compose state and goes to the view
 * model only when the button calls sendAction. The view model reports the outcome through a
 * callback that sets isMessageSent. That value drives both the status text and a LaunchedEffect
 * that leaves the screen on success.
 */
package ru.ixdaza.mdm.screens.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.ui.theme.colorDanger
import ru.ixdaza.mdm.ui.theme.colorInfo
import ru.ixdaza.mdm.ui.theme.colorPrimary

@Composable
fun MessagingScreen(
    model: KioskViewModel = hiltViewModel(),
    navController: NavController
) {
    // Caps the message length. The input filter and the character counter both read this value.
    val messageLimit = 255
    var messageText by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holds three states: null means nothing has been sent yet, true means the last send
    // succeeded, and false means it failed.
    var isMessageSent by remember { mutableStateOf<Boolean?>(null) }

    // Отработка успеха / ошибки
    LaunchedEffect(isMessageSent) {
        // Only a success navigates away. A failure keeps the screen open so the error text can
        // show.
        if (isMessageSent == true) {
            navController.popBackStack()
        }
    }

    // Blank input, such as only spaces or an empty field, sends nothing and leaves the field as it
    // is.
    val sendAction = {
        if (messageText.isNotBlank()) {
            model.sendMessage(messageText) { success ->
                isMessageSent = success
            }
            // Clears the field right after sendMessage is called, without waiting for the
            // callback. The text is gone whether the send succeeds or fails.
            messageText = ""
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Renders nothing until the first send result arrives. After that, it shows the
            // success or error string for the latest result.
            isMessageSent?.let { success ->
                Text(
                    text = if (success) stringResource(R.string.success_message)
                    else stringResource(R.string.error_message),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(16.dp),
                    color = if (success) colorInfo else colorDanger,
                    fontSize = 16.sp
                )
            }

            // The Done key only hides the keyboard and does not send. maxLines limits how many
            // lines are visible, not how much text can be entered.
            TextField(
                value = messageText,
                onValueChange = { newText ->
                    if (newText.length <= messageLimit) {
                        // An edit is accepted only if the result stays within the limit. For
                        // example, with 250 characters typed, pasting 10 more would give 260, so
                        // the whole paste is dropped and the field keeps its 250 characters.
                        messageText = newText
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .focusRequester(focusRequester)
                    .clip(RoundedCornerShape(8.dp)),
                textStyle = TextStyle(fontSize = 20.sp),
                placeholder = {
                    Text(stringResource(R.string.message_hint))
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                ),
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )

            // The counter turns red only at exactly 255 characters, since the input filter never
            // lets the length go above that.
            Text(
                text = "${messageText.length} / $messageLimit",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp),
                color = if (messageText.length < messageLimit) Color.Gray else Color.Red,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Tapping the button runs the same blank-check, send and clear steps as sendAction. A
            // failed send can therefore be retried with new text.
            Button(
                onClick = sendAction,
                modifier = Modifier
                    .height(56.dp)
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorPrimary,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text =
                        stringResource(R.string.send_message),
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
