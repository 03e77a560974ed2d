/*
 * Renders the device enrollment flow and, once enrolled, a status home screen.
 * `EnrollmentViewModel.state` picks what is shown: a server URL form when idle or after an error,
 * a spinner while loading, a wait-for-approval prompt with a manual status check, or the success
 * screen. The URL form and a QR-supplied `ip`/`signature` pair both feed the view model, which
 * moves the state forward; bus events from `EnrollmentEventBus` are handed to a
 * `ShowIdleStateCollector` while the screen is at least STARTED. Separately, `updateAvailable`
 * drives an `UpdateBanner` whose install button runs `commandExecutor.installApp` and reports
 * progress back into the banner. `LiveTimeText` and `generateQrBitmap` are small helpers for a
 * ticking clock and a ZXing-drawn QR bitmap.
 */
package ru.ixdaza.mdm.screens.enrollment

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.ui.theme.colorPrimary
import ru.ixdaza.mdm.ui.theme.colorPrimaryHover
import ru.ixdaza.mdm.utils.Utils

@Composable
fun EnrollmentScreen(
    viewModel: EnrollmentViewModel = hiltViewModel(),
    ip: String? = null,
    signature: String? = null,
    onOpenMessaging: () -> Unit
) {
    // Holds the text of the URL field, starting from a fixed default address. `remember` keeps
    // user edits across recompositions, but the text is lost if the composable leaves composition.
    // The Idle and Error branches read and write this same state.
    val url = remember { mutableStateOf("http://203.0.113.10") }
    // Reading `.value` here makes the whole screen recompose on every state emission, and the
    // `when` below picks the branch from that snapshot.
    val state = viewModel.state.collectAsState().value
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val sharedPreferenceHelper = SharedPreferenceHelper(context)
    // Read from preferences on each recomposition; it is also the key of the effect below, so that
    // effect reruns only when the flag's value actually changes.
    val enrolled = sharedPreferenceHelper.isDeviceEnrolled()
    // Starts true, so the banner appears as soon as `updateData` turns non-null. `onFinished` sets
    // it false, and since it is remembered, the banner stays hidden for this composable's lifetime
    // even if `updateAvailable` emits again.
    var showUpdate = remember { mutableStateOf(true) } // ← управление показом
    val updateData = viewModel.updateAvailable.collectAsState().value
    // Keyed on `Unit`, so one collector is started per entry into composition. `flowWithLifecycle`
    // cancels collection whenever the lifecycle drops below STARTED and starts it again when the
    // screen returns to STARTED.
    LaunchedEffect(Unit) {
        EnrollmentEventBus.events
            .flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED)
            .collect(ShowIdleStateCollector(viewModel))
    }
    // Emitted before the main `Box`, as a sibling in the same parent, and only while an update is
    // known and not yet finished.
    if (updateData != null && showUpdate.value) {
        // `onInstall` receives the banner's progress callback and passes it straight to
        // `installApp`. The JSON payload is built by string interpolation: for a name `App` and a
        // url `/a.apk` it becomes `{"app_name": "App", "app_path": "/a.apk"}`.
        UpdateBanner(
            onInstall = { onProgress ->
                val json = """
                    {
                        "app_name": "${updateData.name}",
                        "app_path": "${updateData.url}"
                    }
                    """.trimIndent()
                viewModel.commandExecutor.installApp(
                    context,
                    json,
                    BasicLog.ACTION_INSTALL,
                    onProgress
                )
            },
            onFinished = { showUpdate.value = false }
        )
    }
    // When `enrolled` becomes true, the field is overwritten with the stored server URL, or with
    // an empty string if none is stored, replacing both the default and any text typed before.
    LaunchedEffect(enrolled) {
        if (enrolled) {
            url.value = sharedPreferenceHelper.serverUrl ?: ""
        }
    }
    // QR callback
    LaunchedEffect(ip, signature) {
        // Submits only when both QR arguments are present and non-empty; with either one missing,
        // nothing is sent and the manual form stays usable. The effect is keyed on both values, so
        // it runs again if either changes.
        if (!ip.isNullOrEmpty() && !signature.isNullOrEmpty()) {
            viewModel.submitFromQr(ip, signature)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally

        ) {
            // The Idle and Error branches show the same URL form. Error adds its message below the
            // form, so the user can correct the last text and retry.
            when (state) {
                EnrollmentState.Idle -> {
                    // The `url_input` test tag exists only on this Idle field; the copy in the
                    // Error branch has no tag.
                    OutlinedTextField(
                        value = url.value,
                        onValueChange = { url.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp)
                            .testTag("url_input"),
                        textStyle = TextStyle(fontSize = 22.sp),
                        label = { },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            cursorColor = Color.Black,
                            focusedBorderColor = colorPrimary,
                            unfocusedBorderColor = Color.Gray,
                            focusedLabelColor = colorPrimary,
                            unfocusedLabelColor = Color.Gray
                        )
                    )
                    Spacer(Modifier.height(16.dp))
                    // Sends the field text exactly as typed, without trimming, through the view
                    // model's intent handler.
                    Button(
                        onClick = { viewModel.handleIntent(EnrollmentIntent.SubmitUrl(url.value)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(5.dp)
                    ) {
                        Text(stringResource(R.string.connect), fontSize = 22.sp)
                    }
                }

                // The spinner's `Box` fills the available space inside the centered column, so the
                // indicator sits in the middle of the screen.
                EnrollmentState.Loading -> Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 4.dp
                    )
                }

                is EnrollmentState.AwaitingApproval -> {
                    Text(
                        text = stringResource(R.string.device_approval_required),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.approval_pending_message),
                        color = Color.White,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Spacer(Modifier.height(24.dp))
                    // Calls `pollServer` directly instead of sending an intent through
                    // `handleIntent`, unlike the connect buttons.
                    Button(
                        onClick = { viewModel.pollServer() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp)
                            .padding(horizontal = 16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(5.dp)
                    ) {
                        Text(stringResource(R.string.check_status), fontSize = 22.sp)
                    }
                }


                is EnrollmentState.Error -> {
                    // Reuses the shared `url` state, so the address that just failed is still in
                    // the field for editing.
                    OutlinedTextField(
                        value = url.value,
                        onValueChange = { url.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        textStyle = TextStyle(fontSize = 22.sp),
                        label = { },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            cursorColor = Color.Black,
                            focusedBorderColor = colorPrimary,
                            unfocusedBorderColor = Color.Gray,
                            focusedLabelColor = colorPrimary,
                            unfocusedLabelColor = Color.Gray
                        )
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { viewModel.handleIntent(EnrollmentIntent.SubmitUrl(url.value)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(5.dp)
                    ) {
                        Text(stringResource(R.string.connect), fontSize = 22.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Shows the localized error resource, followed by the optional debug text only
                    // when it is non-null.
                    Text(stringResource(state.messageResId))
                    state.debugMessage?.let { Text(it) }
                }

                is EnrollmentState.Success -> {
                    // Remembered inside the Success branch, so these values are recreated each
                    // time the state leaves Success and comes back.
                    val showQr = remember { mutableStateOf(false) }
                    // Starts at `SERIAL`. It is passed together with `showQr` to
                    // `EnrollmentQrContent`, letting the dialog content change the QR type and
                    // close itself.
                    val qrData = remember { mutableStateOf(QrType.SERIAL) }
                    // The serial number and IMEI are read once per entry into the Success branch,
                    // not on every recomposition.
                    val deviceSerialNumber = remember { viewModel.getDeviceSerialNumber(context) }
                    val IMEI = remember { viewModel.getIMEI(context) }
                    // Runs once per entry into Success. It asks for an update check, then, only if
                    // this app is the device owner, sets the lock-task allow-list through the
                    // `KioskModeReceiver` admin component. Without device ownership,
                    // `setLockTaskPackages` would throw a `SecurityException`, which is why the
                    // guard comes first.
                    LaunchedEffect(Unit) {
                        viewModel.checkUpdate()
                        val dpm =
                            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val adminComponent = ComponentName(context, KioskModeReceiver::class.java)

                        if (dpm.isDeviceOwnerApp(context.packageName)) {
                            dpm.setLockTaskPackages(
                                adminComponent, arrayOf("ru.c17.dcu")
                            )
                        }
                        // Launched in the lifecycle owner's scope rather than the effect's scope,
                        // so `collectKioskUpdates` keeps running after the Success branch leaves
                        // composition, until that lifecycle is destroyed. Each new entry into
                        // Success starts another collector.
                        lifecycleOwner.lifecycleScope.launch {
                            collectKioskUpdates(viewModel, context)
                        }

                    }
                    // Reports the version of the package named by `commandExecutor.mainApp`, not
                    // necessarily this app's own version, and reads it once per entry into
                    // Success.
                    val appVersion =
                        remember { viewModel.getAppVersion(context, viewModel.commandExecutor.mainApp) }
                    // The IP shown is captured once per entry into Success, so it does not refresh
                    // if the network changes while this screen is displayed.
                    val ipAddress = remember { viewModel.getIpAddress() }
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(state.messageResId),
                                color = Color(0xFF2CB5BE),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(8.dp))
                            LiveTimeText()
                            Spacer(Modifier.height(8.dp))

                        }
                        // The bottom bar uses `SpaceBetween`: version and IP go to the left edge,
                        // and the QR and messaging actions go to the right.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomStart)
                                .padding(bottom = 32.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {


                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = stringResource(R.string.version_label, appVersion),
                                    color = Color.White,
                                    fontSize = 14.sp
                                )
                                Text(
                                    text = stringResource(R.string.ip_label, ipAddress),
                                    color = Color.White,
                                    fontSize = 14.sp
                                )
                            }

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(24.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // The dialog is composed only while `showQr` is true; dismissing
                                // it by tapping outside or pressing back sets the flag false
                                // again.
                                if (showQr.value) {
                                    Dialog(onDismissRequest = { showQr.value = false }) {
                                        Surface(
                                            shape = RoundedCornerShape(12.dp),
                                            color = Color.White
                                        ) {
                                            // A new `EnrollmentQrContent` is constructed on each
                                            // recomposition of the dialog. Its state lives in the
                                            // two remembered holders passed in, not in the object
                                            // itself.
                                            EnrollmentQrContent(
                                                deviceSerialNumber,
                                                IMEI,
                                                qrData,
                                                showQr
                                            ).Content()
                                        }
                                    }
                                }

                                // Сообщение с иконкой QR
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    modifier = Modifier.clickable {
                                        // Tapping the QR icon column opens the dialog above.
                                        showQr.value = true
                                    }
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.qr),
                                        contentDescription = stringResource(R.string.qr_code),
                                        modifier = Modifier.size(48.dp),
                                        tint = Color.White
                                    )

                                }

                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    modifier = Modifier.clickable {
                                        // Messaging navigation is left to the caller through this
                                        // callback.
                                        onOpenMessaging()
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.MailOutline,
                                        contentDescription = "Report a Problem",
                                        modifier = Modifier.size(48.dp),
                                        tint = Color.White
                                    )
                                }

                            }
                        }

                    }

                    // Both calls sit directly in the composition body, not inside an effect. They
                    // therefore run on every recomposition of this branch, for example when
                    // `updateAvailable` or the URL state changes, and not just once.
                    viewModel.handleEnrollmentSuccess(
                        context
                    )
                    // Запускаем периодическое обновление статуса устройства
                    viewModel.startPeriodicDeviceUpdates()
                }
            }
        }
    }
}

@Composable
fun UpdateBanner(
    onInstall: ((Float) -> Unit) -> Unit,
    onFinished: () -> Unit
) {
    // Fraction from 0 to 1, supplied by the install callback; it is reset only when the banner
    // leaves composition.
    val progress = remember { mutableStateOf(0f) }
    // While true, the install button is disabled, so a second install cannot start during a
    // download.
    val isDownloading = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 64.dp),
        shape = RoundedCornerShape(16.dp),
        color = colorPrimary,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = stringResource(R.string.update_available),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // The progress lambda stores each value. At 1 or above, it clears the downloading flag
            // and calls `onFinished`, which hides the banner in `EnrollmentScreen`. If the
            // callback never reaches 1, the button stays disabled and the bar remains visible.
            Button(
                onClick = {
                    isDownloading.value = true
                    onInstall { value ->
                        progress.value = value
                        if (value >= 1f) {
                            isDownloading.value = false
                            onFinished()
                        }
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = colorPrimary
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
                enabled = !isDownloading.value
            ) {
                Text(stringResource(R.string.install_update))
            }

            if (isDownloading.value) {
                Spacer(Modifier.height(8.dp))
                // The lambda overload reads `progress` when the bar is drawn, so progress updates
                // redraw the bar without recomposing the whole banner.
                LinearProgressIndicator(
                    progress = { progress.value },
                    color = Color.White,
                    trackColor = Color.Cyan.copy(alpha = 0.3f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                )
            }
        }
    }
}


@Composable
fun LiveTimeText() {
    // Starts with the formatted time from `Utils.getCurrentDateTime`, so text is shown before the
    // first tick.
    val currentTime = remember { mutableStateOf(Utils.getCurrentDateTime()) }

    // Refreshes the text about once per second; the loop is cancelled along with the effect when
    // `LiveTimeText` leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            currentTime.value = Utils.getCurrentDateTime()
            delay(1000L)
        }
    }

    Text(
        text = currentTime.value,
        color = colorPrimaryHover,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Encodes `text` with ZXing into a square `size`×`size` QR matrix and copies it pixel by pixel
 * into an ARGB_8888 bitmap. For the default 512, that is 262,144 `setPixel` calls. `encode` can
 * throw ZXing's `WriterException` if the text cannot be encoded.
 */
fun generateQrBitmap(text: String, size: Int = 512): Bitmap {
    val bitMatrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // `bitMatrix[x, y]` takes the column first and then the row, matching `setPixel(x,
            // y)`; set modules become black and all others white.
            bitmap.setPixel(
                x,
                y,
                if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            )
        }
    }
    return bitmap
}
