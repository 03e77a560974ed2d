package ru.ixdaza.mdm.screens

import androidx.compose.runtime.Composable

// Blocked-screen body shown inside the app theme
internal val blockedScreenBody: @Composable () -> Unit = {
    DeviceIsBlockedScreen()
}
