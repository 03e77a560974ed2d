package ru.ixdaza.mdm.screens

import androidx.compose.runtime.Composable

import ru.ixdaza.mdm.ui.theme.ToolsIDMDMTheme

// Blocked screen wrapped in the app theme with default theme settings
internal val blockedScreenContent: @Composable () -> Unit = {
    ToolsIDMDMTheme(content = blockedScreenBody)
}
