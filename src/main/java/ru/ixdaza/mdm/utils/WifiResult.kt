package ru.ixdaza.mdm.utils

/**
 * Outcome of a Wi-Fi connection attempt; the SSID in Success may be null.
 */
sealed class WifiResult {
    data class Success(val ssid: String?) : WifiResult()  // ✅ Содержит SSID
    object Timeout : WifiResult()                          // ✅ Таймаут подключения
    object AuthError : WifiResult()                         // ✅ Ошибка аутентификации
}
