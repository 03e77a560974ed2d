/*
 * Renders a screen for composing and sending a message, driven one way by the view model's state.
 * Each edit goes to the model as MessagingIntent.EnterMessage, and the button dispatches
 * MessagingIntent.SendMessage. The model's state then drives three things: the text shown in the
 * field, an optional success or error banner, and a flag that makes the screen pop itself off the
 * navigation back stack.
 */
package ru.ixdaza.mdm.screens.message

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import ru.ixdaza.mdm.BackgroundImage
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.ui.theme.colorDanger
import ru.ixdaza.mdm.ui.theme.colorInfo
import ru.ixdaza.mdm.ui.theme.colorPrimary

@Composable
fun MessagingScreen(

    model: MessageViewModel = hiltViewModel(),
    navController: NavController,
) {

    // remember keeps the same FocusRequester across recompositions, so the modifier on the text
    // field always refers to one instance.
    val focusRequester = remember { FocusRequester() }
    // This can be null when no software keyboard controller is available, which is why the Done
    // action calls hide through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Reading state.value during composition subscribes the screen, so every new state from the
    // model triggers a recomposition.
    val state =
        model.state.collectAsState()

    // The effect restarts only when navigateBack changes, and the inner check ignores changes to
    // false. A switch from false to true pops the screen once, and later recompositions that keep
    // true do not pop again.
    LaunchedEffect(state.value.navigateBack) {
        if (state.value.navigateBack) {
            navController.popBackStack()
        }
    }

    BackgroundImage()

    Box(modifier = Modifier
        .fillMaxSize()
        .padding(24.dp),
        contentAlignment = Alignment.TopStart) {

        Column(modifier = Modifier
            .align(Alignment.Center)
            .padding(top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top) {

            // isMessageSent works as three states: null shows no banner, true shows the success
            // text in colorInfo, and false shows the error text in colorDanger.
            state.value.isMessageSent?.let { isSuccess ->
                Text(text = if (isSuccess) stringResource(R.string.success_message) else stringResource(R.string.error_message),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(16.dp),
                    color = if (isSuccess) colorInfo else colorDanger,
                    fontSize = 16.sp
                )
            }

            // Closing pops the back stack directly, without sending an intent through the model.
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 8.dp, bottom = 8.dp)) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "close"
                )
            }

            // The field is controlled: it shows only messageText from the model's state. An edit
            // changes what is displayed only after the model accepts the EnterMessage intent and
            // emits new state.
            TextField(value = state.value.messageText,
                onValueChange = {text ->
                    // the counter below shows the 255 character limit
                    if (text.length <= 255) {
                        // Only edits of 255 characters or fewer are forwarded. A paste that would
                        // make the text 300 characters long is dropped whole, not cut down, so the
                        // field keeps its previous text.
                        model.processIntent(MessagingIntent.EnterMessage(text))
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .testTag("messageInput")
                    .focusRequester(focusRequester)
                    .clip(RoundedCornerShape(8.dp)),
                textStyle = TextStyle(fontSize = 20.sp),
                placeholder = { Text(text = "Enter message") },
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { keyboardController?.hide() }
                ),
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )

            // The counter is gray below 255 and turns red from 255 up. Because longer edits are
            // rejected above, it turns red exactly when the limit is reached.
            Text(text = "${state.value.messageText.length} / 255", fontSize = 14.sp, color = if (state.value.messageText.length < 255) Color.Gray else Color.Red, modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp))

            Spacer(Modifier.height(16.dp))

            // SendMessage carries no text of its own. The field's contents reach the model only
            // through the earlier EnterMessage intents.
            Button(
                onClick = { model.processIntent(MessagingIntent.SendMessage) },
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .testTag("sendButton"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorPrimary,
                    contentColor = Color.White
                )
            ) {
                // The button has no label text, so contentDescription is the only accessible name
                // it has.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "send"
                )
            }
        }
    }


}
