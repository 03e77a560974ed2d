package ru.ixdaza.mdm.screens.kiosk

/**
 * Actions the kiosk screen can send to its view model.
 */
sealed class KioskIntent {
    /** Loads kiosk info: app version, IP address, and notepad package */
    object LoadKioskInfo : KioskIntent()
}
