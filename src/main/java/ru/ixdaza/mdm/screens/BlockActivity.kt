package ru.ixdaza.mdm.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.ixdaza.mdm.R

/**
 * Full-screen black page telling the user the device is blocked; the "blockScreenTest" tag lets UI
 * tests find the message.
 */
@Composable
fun DeviceIsBlockedScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Align Center on the child overrides the Box's TopStart, so the text stays centred.
        // Padding comes after testTag, so the tagged node includes the 16dp margin.
        Text(
            text = stringResource(R.string.device_is_blocked),
            modifier = Modifier
                .align(Alignment.Center)
                .testTag("blockScreenTest")
                .padding(16.dp),
            color = Color.Red,
            style = MaterialTheme.typography.headlineLarge

        )
    }
}
