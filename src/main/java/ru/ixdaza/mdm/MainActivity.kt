package ru.ixdaza.mdm

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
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
import ru.ixdaza.mdm.screens.enrollment.EnrollmentScreen
import ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel
import ru.ixdaza.mdm.screens.message.MessagingScreen

@Composable
fun DeviceInfoScreen(
    ip: String? = null,
    signature: String? = null,
    viewModel: EnrollmentViewModel = hiltViewModel()
) {
    val navController = rememberNavController()

    // This runs in the composable body, so it repeats on every recomposition. Failures are only
    // logged, so the screen still renders with no network.
    try {
        viewModel.logAppLaunched()
    } catch (e: Exception) {
        Log.d("NoInternet", e.message.toString())
    }

    // Box stacks children in order: the background is drawn first and the NavHost is drawn over
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        BackgroundImage()

        // Enrollment is the start screen. Messages is reached only through onEnrollmentComplete.
        NavHost(navController = navController, startDestination = "enrollment") {

            composable("messages") {
                MessagingScreen(
                    navController = navController
                )
            }

            composable("enrollment") {
                // Gets the same view model this screen received, so the enrollment state is shared
                // with this screen. A null ip or signature is passed on unchanged as server or
                // code.
                EnrollmentScreen(
                    viewModel = viewModel,
                    server = ip,
                    code = signature,
                    onEnrollmentComplete = {
                        navController.navigate("messages")
                    }
                )
            }

        }

    }
}



@Composable
fun BackgroundImage() {

    // Crop fills the whole screen and keeps the aspect ratio, cutting off edges that overflow.
    Image(
        painter = painterResource(id = R.drawable.img),
        contentDescription = "Background Image",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )

    // The logo row is drawn after the image, so it sits on top at the top-left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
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
