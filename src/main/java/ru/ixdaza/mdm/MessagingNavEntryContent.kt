/*
 * Renders the messaging screen for a navigation destination, handing it the nav controller from
 * the caller.
 */
package ru.ixdaza.mdm

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import ru.ixdaza.mdm.screens.kiosk.MessagingScreen

internal object MessagingNavEntryContent {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry, navController: NavController) {
        MessagingScreen(navController = navController)
    }
}
