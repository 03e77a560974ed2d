/*
 * Hosts the app's single activity, which reads an optional server address and signature from its
 * launch intent and passes them into a Compose screen. DeviceInfoScreen records an app launch
 * through the enrollment view model, draws a full-screen background with a logo row, and lays a
 * navigation host over it that starts on enrollment and can move on to messaging. The one view
 * model instance made by the screen's hiltViewModel default is the one handed to the enrollment
 * destination.
 */
package ru.ixdaza.mdm

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.ixdaza.mdm.data.PermissionChecker
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.screens.enrollment.EnrollmentScreen
import ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel
import ru.ixdaza.mdm.screens.message.MessagingScreen
import ru.ixdaza.mdm.ui.theme.ToolsIDMDMTheme
import ru.ixdaza.mdm.utils.RemoteControlManager

/**
 * Hilt fills the injected fields during super.onCreate, so none of them may be read earlier in
 * onCreate.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var remoteControlManager: RemoteControlManager

    @Inject
    lateinit var sharedPref: SharedPreferenceHelper

    @Inject
    lateinit var usageStatsPermissionChecker: PermissionChecker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Server address and signature from the enrollment QR code; both are null on a plain start.
        val ip = intent.getStringExtra("ip")
        val signature = intent.getStringExtra("signature")

        // ip and signature are read once in onCreate and captured by this content lambda, then
        // passed unchanged into the composable tree.
        setContent {
            ToolsIDMDMTheme {
                DeviceInfoScreen(ip, signature)
            }
        }
    }
}

@Composable
fun DeviceInfoScreen(
    ip: String? = null,
    signature: String? = null,
    viewModel: EnrollmentViewModel = hiltViewModel()
) {
    val navController = rememberNavController()

    // Runs once when the screen enters the composition. Failures are only logged, so the screen
    // still renders with no network.
    LaunchedEffect(Unit) {
        try {
            viewModel.logAppLaunched()
        } catch (e: Exception) {
            // If e.message is null, toString yields the text "null" instead of throwing, so the
            // log call itself cannot fail.
            Log.d("NoInternet", e.message.toString())
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // This is drawn first, so the NavHost that follows it in the Box paints on top of the
        // background and the logo.
        BackgroundImage()

        // Enrollment is the start screen. Messages is reached only through onOpenMessaging.
        NavHost(navController = navController, startDestination = "enrollment") {

            composable("messages") {
                MessagingScreen(
                    navController = navController
                )
            }

            composable("enrollment") {
                // Gets the same view model this screen received, so the enrollment state is shared
                // with this screen. A null ip or signature is passed on unchanged.
                EnrollmentScreen(
                    viewModel = viewModel,
                    ip = ip,
                    signature = signature,
                    onOpenMessaging = {
                        navController.navigate("messages")
                    }
                )
            }

        }

    }
}



/**
 * Two siblings go into the caller's layout, a cropped full-size image and then a logo row. Inside
 * a Box they stack, and the row sits at the top start.
 */
@Composable
fun BackgroundImage() {

    Image(
        painter = painterResource(id = R.drawable.img),
        contentDescription = "Background Image",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The padding comes after height in the chain, so it insets the logo by 8dp inside the
        // 32dp-tall slot. With the row's 16dp padding, the logo starts 24dp from the left edge.
        Image(
            painter = painterResource(R.drawable.tmdm_logo),
            contentDescription = "TMDM Logo",
            modifier = Modifier
                .height(32.dp)
                .padding(start = 8.dp),
            colorFilter = ColorFilter.tint(Color.White) // Tint the logo white
        )
    }
}
