/*
 * Holds integer result codes, mostly as success and error pairs where the error is the success
 * code plus one, next to server action type ids that map onto the command codes.
 */
package ru.ixdaza.mdm.data

object BasicLog {
    /**
     * Login has a single code with no paired error value.
     */
    val loginSuccessfully = 300
    val blockSuccess = 401
    val blockError = 402
    val unblockSuccess = 403
    val unblockError = 404
    val rebootSuccess = 405
    val rebootError = 406
    val appInstallSuccess = 407
    val appInstallError = 408
    val appUninstallSuccess = 409
    val appUninstallError = 410
    val appLaunchSuccess = 411
    val appLaunchError = 412
    val appWorkSuccess = 413
    val appWorkError = 414
    val appCacheDeleteSuccess = 415
    val appCacheDeleteError = 416
    val messageShowedSuccess = 417
    val messageShowedError = 418
    val audioSearchSuccess = 419
    val audioSearchError = 420

    // Типы команд сервера (type_id действия): успех команды = 401 + 2 * type_id
    const val ACTION_BLOCK = 0
    const val ACTION_UNBLOCK = 1
    /**
     * Reboot is type 2, so its success is 401 + 2 * 2 = 405 and its error is 406.
     */
    const val ACTION_REBOOT = 2
    const val ACTION_INSTALL = 3
    const val ACTION_UNINSTALL = 4
    const val ACTION_LAUNCH = 5
    const val ACTION_CLEAR_APP_DATA = 7
    const val ACTION_SHOW_MESSAGE = 8
    /**
     * Ring is type 9, giving 419, the audioSearchSuccess code.
     */
    const val ACTION_RING = 9
    const val ACTION_KIOSK_ON = 12
    const val ACTION_KIOSK_OFF = 13

    /**
     * These settings codes start at 450, outside the 401 + 2 * type_id range.
     */
    val systemSettingsEnabledSuccess = 450
    val systemSettingsEnabledError = 451
    val wifiSettingsSuccess = 452
    val wifiSettingsError = 453

    // Wi-Fi конфигурация
    const val WIFI_CONFIG_APPLIED = 550
    const val WIFI_CONFIG_ERROR = 551

    // Bluetooth конфигурация
    const val BLUETOOTH_CONFIG_APPLIED = 552
    const val BLUETOOTH_CONFIG_ERROR = 553

    // Режим "без звука"
    const val SILENT_MODE_CONFIG_APPLIED = 558
    const val SILENT_MODE_CONFIG_ERROR = 559

    // Геолокация
    const val LOCATION_CONFIG_APPLIED = 560
    const val LOCATION_CONFIG_ERROR = 561

    // Режим экономии заряда
    const val POWER_SAVE_CONFIG_APPLIED = 564
    const val POWER_SAVE_CONFIG_ERROR = 565
}
