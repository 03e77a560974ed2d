/*
 * Shows the kiosk home screen. KioskHomeScreen asks the view model to load kiosk info and,
 * depending on the resulting state, shows a spinner, a red message or KioskContent. KioskContent
 * places a launcher tile for the notepad package, version and IP labels, a messaging button and an
 * unlock button that toggles a password overlay. Only a password equal to the one read through
 * SharedPreferenceHelper calls onExitKiosk. AppLauncherIcon looks the package up through an
 * AppLauncher and draws its icon and label, starting its launch intent on tap, or shows "App not
 * found" when the lookup returns null.
 */
package ru.ixdaza.mdm.screens.kiosk

import android.content.Context
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import ru.ixdaza.mdm.BackgroundImage
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.ui.theme.colorPrimary
import ru.ixdaza.mdm.utils.AppLauncher
import ru.ixdaza.mdm.utils.RealAppLauncher

@Composable
fun KioskHomeScreen(model: KioskViewModel = hiltViewModel(), onOpenMessaging: () -> Unit, onExitKiosk: () -> Unit) {
    // Collecting the StateFlow as Compose state makes the screen recompose each time the view
    // model emits a new state.
    val state by model.state.collectAsState()
    // With the key Unit, the effect runs once each time the screen enters composition and not on
    // recomposition. So LoadKioskInfo is sent once per visit.
    LaunchedEffect(Unit) { model.handleIntent(KioskIntent.LoadKioskInfo) }
    // The background is emitted before the Box, so it is drawn beneath all content.
    BackgroundImage()
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Copying state into a local val allows smart casts to Ready and Error, which a delegated
        // property does not allow. Ready expects notepadPackage to be set, and the !! throws if it
        // is null.
        when (val currentState = state) {
            is KioskState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            is KioskState.Ready -> KioskContent(currentState.version, currentState.ipAddress, currentState.notepadPackage!!, onOpenMessaging, onExitKiosk)
            is KioskState.NoNotepadFound -> Text(
                text = "No Notepad App Installed",
                modifier = Modifier.align(Alignment.Center),
                color = Color.Red
            )
            is KioskState.Error -> Text(
                text = currentState.message,
                modifier = Modifier.align(Alignment.Center),
                color = Color.Red
            )
        }
    }
}

@Composable
fun KioskContent(version: String, ip: String, packageName: String, onOpenMessaging: () -> Unit, onExitKiosk: () -> Unit) {
    val context = LocalContext.current
    // These values are remembered, so they survive recomposition but reset when KioskContent
    // leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    // A null value hides the error line. Only a failed Exit press sets it, and typing a new
    // password does not clear it.
    var passwordError by remember { mutableStateOf<String?>(null) }
    // The text is resolved here because stringResource is composable and cannot be called inside
    // the onClick lambda below.
    val incorrectPasswordText = stringResource(R.string.incorrect_password)
    // Because remember has no keys, the stored password is read once per composition entry. A
    // password changed later is not seen until the screen is composed again.
    val exitPassword = remember { SharedPreferenceHelper(context).getKioskPassword() }
    val buttonSize = 48.dp
    val spacing = 16.dp
    // The icon is 80% of the button, for example 48dp times 0.8 gives 38.4dp.
    val iconSize = buttonSize * 0.8f

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The tap toggles the flag rather than setting it, so the same button both opens and
        // closes the overlay.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 100.dp, end = spacing)
                .size(buttonSize)
                .clickable { showDialog = !showDialog },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.unlock),
                contentDescription = "Exit kiosk mode",
                modifier = Modifier.size(iconSize),
                tint = Color.White
            )
        }

        // The 160dp top padding places the tile below the unlock button, which starts at 100dp.
        AppLauncherIcon(context, packageName, modifier = Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 160.dp))

        // The two padding calls add up: the sides get 16dp and the bottom gets 16dp plus 32dp,
        // which is 48dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .padding(spacing)
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = stringResource(R.string.version_label, version),
                    color = Color.White,
                    fontSize = 24.sp
                )
                Text(
                    text = stringResource(R.string.ip_label, ip),
                    color = Color.White,
                    fontSize = 24.sp
                )
            }
            // spacedBy only adds gaps between children, so with a single child it has no visible
            // effect yet.
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The test tag lets UI tests find and tap the messaging entry.
                Column(
                    modifier = Modifier
                        .testTag("notepad_icon")
                        .clickable { onOpenMessaging() },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.size(buttonSize),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.MailOutline,
                            contentDescription = "Report a Problem",
                            modifier = Modifier.size(iconSize),
                            tint = Color.White
                        )
                    }
                }
            }
        }


        // The overlay is the last child of the Box, so it is drawn above the tile, labels and
        // buttons.
        if (showDialog) {
            // This draws a 50% black scrim that covers the whole screen behind the dialog card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(enabled = false) {
                        // do not dismiss dialog when clicking outside
                    }
            ) {
                // The card width is kept between 300dp and 380dp whatever the screen width.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .widthIn(min = 300.dp, max = 380.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(spacing),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The Close icon only hides the overlay. The typed password and any error
                        // message stay, because their state lives in KioskContent.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Cancel",
                                modifier = Modifier
                                    .size(32.dp)
                                    .clickable { showDialog = false },
                                tint = Color.Black
                            )
                        }

                        Spacer(modifier = Modifier.height(spacing))

                        // The value is masked on screen but kept in state as plain text, and it
                        // remains there after the dialog closes.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text(text = "Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = Color.Gray,
                                unfocusedBorderColor = Color.Gray
                            )
                        )

                        passwordError?.let { message ->
                            Text(
                                text = message,
                                color = Color.Red,
                                fontSize = 14.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(spacing))

                        // The comparison is exact string equality with no trimming. On success the
                        // dialog state is not reset here, so leaving the screen depends on
                        // onExitKiosk.
                        Button(
                            onClick = {
                                if (password == exitPassword) {
                                    onExitKiosk()
                                } else {
                                    passwordError = incorrectPasswordText
                                }
                            },
                            modifier = Modifier.height(56.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorPrimary,
                                contentColor = Color.White
                            )
                        ) {
                            Text(text = "Exit")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The launcher defaults to a RealAppLauncher over the context's package manager, and tests can
 * pass another AppLauncher.
 */
@Composable
fun AppLauncherIcon(
    context: Context,
    packageName: String,
    modifier: Modifier = Modifier,
    launcher: AppLauncher = RealAppLauncher(context.packageManager)
) {
    // Because remember has no keys, the lookup happens once. If packageName changes later, the
    // first result is kept.
    val appInfo = remember { launcher.getAppInfo(packageName) }
    if (appInfo != null) {
        // Label and icon are not remembered, so they are fetched again on every recomposition.
        val label = launcher.getAppLabel(appInfo)
        val icon = launcher.getAppIcon(appInfo)
        // The launch lambda is keyed on launcher, package and context. It is rebuilt only when one
        // of them changes, which gives clickable a stable reference between recompositions.
        val launch = remember(launcher, packageName, context) {
            {
                // When getLaunchIntent returns null, the elvis branch shows a short toast instead
                // of starting an activity.
                launcher.getLaunchIntent(packageName)?.let { context.startActivity(it) } ?: Toast.makeText(context, "App not found", Toast.LENGTH_SHORT).show()
            }
        }

        Column(
            modifier = modifier
                .clickable(onClick = launch)
                .testTag("launcher_icon"),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The factory runs only when the view is created, and no update block is given. So a
            // different icon in a later recomposition is not applied to the existing ImageView.
            AndroidView(
                factory = { ctx -> ImageView(ctx).apply { setImageDrawable(icon) } },
                modifier = Modifier.size(88.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = label,
                color = Color.White,
                fontSize = 16.sp
            )
        }
    } else {
        // This branch is taken when getAppInfo returned null for the package.
        Text(
            text = "App not found",
            color = Color.Red
        )
    }
}
