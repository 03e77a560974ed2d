/*
 * Drives device enrollment through one composable that decides what to show from the view model's
 * state flows. Blocked and kiosk checks come first and return early, so the enrollment form is
 * reached only when neither applies. The kiosk effect is registered before that return, so lock
 * task can still start. When both an ip and a signature arrive from a QR code, they are submitted
 * with no user input. Idle and Error let the user edit a remembered server URL and submit it as an
 * intent, AwaitingApproval offers a manual poll, and Success starts post-enrollment work once and
 * shows a clock that ticks every second.
 */
package ru.ixdaza.mdm.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.ui.theme.colorPrimary
import ru.ixdaza.mdm.utils.Utils

/**
 * Entry screen for enrollment. The ip and signature come from a QR scan and are only acted on when
 * both are non-empty. isKioskMode is nullable and is compared with == true, so null behaves the
 * same as false.
 */
@Composable
fun EnrollmentScreen(
    viewModel: EnrollmentViewModel  = hiltViewModel(),
   ip: String?=null,
   signature: String?=null,
   isKioskMode: Boolean?=false
) {
    // Held with remember, not rememberSaveable, so edits survive recomposition but not the
    // activity being recreated. It is shared by the Idle and Error branches, so text typed before
    // an error is still there afterwards.
    var serverUrl by remember { mutableStateOf("http://203.0.113.10") }
    // collectAsState turns the view model's flow into Compose state, so each new EnrollmentState
    // recomposes this function and picks another branch of the when below.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val sharedPref = SharedPreferenceHelper(context)
    // Read synchronously on every composition. Its value is also the key of the effect below, so
    // that effect only runs again when the stored flag flips.
    val isDeviceEnrolled = sharedPref.isDeviceEnrolled()
    val isBlocked by viewModel.isBlocked.collectAsState()

    // The return skips every effect declared below it, so the QR submission and lock task never
    // start while isBlocked is true.
    if (isBlocked) {
        DeviceIsBlockedScreen()
        viewModel.startPeriodicDeviceUpdates()
        return
    }

    // Once the device is enrolled, the stored URL replaces the default in the text field. A
    // missing stored value becomes an empty string rather than keeping the default.
    LaunchedEffect(isDeviceEnrolled) {
        if (isDeviceEnrolled) {
            serverUrl = sharedPref.getServerUrl() ?: ""
        }
    }

    // 1) Автоматическая отправка при получении данных через QR
    LaunchedEffect(ip, signature) {
        // Keyed on ip and signature, so the submission happens once per distinct pair and not on
        // every recomposition.
        if (!ip.isNullOrEmpty() && !signature.isNullOrEmpty()) {
            viewModel.submitFromQr(ip, signature)
        }
    }

    LaunchedEffect(isKioskMode) {
        // This runs after a 300 ms suspension. The safe cast makes lock task a no-op when the
        // composition's context is not an Activity.
        if (isKioskMode == true  ) {
            delay(300)
            (context as? Activity)?.startLockTask()
        }
    }

    // Because || short-circuits, the view model's isKiosk flow is only collected when the argument
    // is not true. Either source being true replaces the whole enrollment UI with KioskHomeScreen.
    if (isKioskMode == true || viewModel.isKiosk.collectAsState().value){
        KioskHomeScreen()
        viewModel.startPeriodicDeviceUpdates()
        return
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Copying the delegated state into a local val lets the is checks below smart-cast it,
        // which gives access to messageResId in the Success and Error branches. A delegated
        // property cannot be smart-cast.
        val currentState = state
        // This is a second blocked path, driven by the state value and not the isBlocked flow.
        // return@Box leaves only the Box content, so nothing else in the box is drawn.
        if (currentState is EnrollmentState.DeviceIsBlocked) {
            DeviceIsBlockedScreen()
            return@Box
        }

        // 3) Основная коробка по центру экрана
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 4) В зависимости от состояния — показываем либо статус, либо ввод URL
            when (currentState) {


                is EnrollmentState.Idle -> {
                    // ввод поля и кнопка
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        textStyle = TextStyle(fontSize = 22.sp),
                        label = { Text("URL сервера") },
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
                    Spacer(modifier = Modifier.height(16.dp))
                    // Sends whatever text is in the field as a SubmitUrl intent. No check on the
                    // URL happens here, so any validation is left to the view model.
                    Button(
                        onClick = { viewModel.handleIntent(EnrollmentIntent.SubmitUrl(serverUrl)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        )
                    ) {
                    }
                }

                is EnrollmentState.Loading -> {
                    // fillMaxSize inside the centred column lets the spinner take the available
                    // space while the request is in flight.
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 4.dp)
                    }
                }

                is EnrollmentState.AwaitingApproval -> {
                    // Текст ожидания одобрения
                    Text(
                        text = stringResource(id = R.string.device_approval_required),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // Инструкция (короткое пояснение процесса)
                    Text(
                        text = stringResource(id = R.string.approval_pending_message),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color.White,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Кнопка повторной проверки статуса
                    Button(
                        onClick = { viewModel.pollServer() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp)
                            .padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        )
                    ) {
                    }
                }

                is EnrollmentState.Success -> {
                    // Основной контент выровнен по центру
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                    ) {
                        // The Box layers two children: this column centred in the middle and the
                        // version text pinned to the bottom-right corner with align(BottomEnd).
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // Сообщение об успешной регистрации
                            Text(
                                text = stringResource(currentState.messageResId),
                                color = Color(0xFF2CB5BE),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center            // ← по центру
                            )
                            Spacer(modifier = Modifier.height(8.dp))

                            // Время всегда по центру
                            LiveTimeText()
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        // Версия приложения — всегда в правом нижнем углу
                        Text(
                            text = stringResource(R.string.app_version,viewModel.getAppVersion(context)),
                            color = Color(0xFF9CA3AF),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            modifier = Modifier.align(Alignment.BottomEnd) // ← фиксация к низу экрана
                        )
                    }

                    // Запуск сервиса, периодических обновлений и логирования:
                    LaunchedEffect(Unit) {
                        // The effect is keyed on Unit, so these three calls run in this order once
                        // each time the Success branch enters composition. If the state leaves
                        // Success and comes back, they run again.
                        viewModel.handleEnrollmentSuccess(context)
                        viewModel.startPeriodicDeviceUpdates()
                        viewModel.logAppLaunched()
                    }
                }

                is EnrollmentState.Error -> {
                    // Same input as Idle, reusing the remembered serverUrl. After a failure the
                    // previous text is still shown for editing and resubmitting, with the error
                    // message underneath.
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        textStyle = TextStyle(fontSize = 22.sp),
                        label = { Text("URL сервера") },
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
                        onClick = { viewModel.handleIntent(EnrollmentIntent.SubmitUrl(serverUrl)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorPrimary,
                            contentColor = Color.White
                        )
                    ) {
                    }
                    Spacer(Modifier.height(16.dp))
                    // Shows the error text taken from the resource id carried by the Error state.
                    Text(text = stringResource(currentState.messageResId))
                }
                else -> {}
            }
        }
    }
}

// Composable для живого времени
@Composable
fun LiveTimeText() {
    // The initial value is computed synchronously, so the first frame already shows a time before
    // the ticking effect starts.
    var currentTime by remember { mutableStateOf(Utils.getCurrentDateTime()) }
    val textColor = Color(0xFF111827)


    // The infinite loop stops when LiveTimeText leaves composition, because that cancels the
    // effect's coroutine at the cancellable delay. Each pass refreshes the text, then waits one
    // second.
    LaunchedEffect(Unit) {
        while (true) {
            currentTime = Utils.getCurrentDateTime()
            delay(1000L)
        }
    }
    Text(
        text = currentTime,
        color = textColor,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
