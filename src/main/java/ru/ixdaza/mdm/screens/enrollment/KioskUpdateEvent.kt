/*
 * Kiosk update outcome: install an app from its URL, or report an error message.
 */
package ru.ixdaza.mdm.screens.enrollment

sealed class KioskUpdateEvent {
    data class Install(val appName: String, val appUrl: String, val appPackage: String) : KioskUpdateEvent()
    data class Error(val message: String) : KioskUpdateEvent()
}
