/*
 * Wraps Compose content in MaterialTheme with one fixed color scheme built from Color.kt's colors.
 */
package ru.ixdaza.mdm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only a light scheme is defined, so system dark mode does not alter these colors.
 */
private val colorScheme = lightColorScheme(
    primary = colorPrimary,
    secondary = colorPrimaryHover,
    tertiary = colorInfo,
    error = colorDanger
)

@Composable
fun ToolsIDMDMTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, content = content)
}
