package ru.ixdaza.mdm.screens.kiosk

/**
 * Kiosk screen states; the view model starts in Loading.
 */
sealed class KioskState {
    object Loading : KioskState()
    /**
     * Kiosk information is ready.
     * @param version application version name
     * @param ipAddress local IPv4 address of the device
     * @param notepadPackage package name of the found notepad app, or null if not found
     */
    data class Ready(
        val version: String,
        val ipAddress: String,
        val notepadPackage: String?
    ) : KioskState()
    /**
     * Set instead of Ready when no notepad package is found, so Ready always has a package.
     */
    object NoNotepadFound : KioskState()
    /**
     * Holds the exception message, or "Unknown error" when it is null.
     */
    data class Error(val message: String) : KioskState()
}
