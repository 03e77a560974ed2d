/*
 * Applies one device-setting command, received as MDMSettings, to the device and reports how it
 * went. executeSetting picks a handler by option_id. Each handler changes one feature through a
 * system service, reflection, a Settings table or the DevicePolicyController, then passes an event
 * id and a type (0 for success, 2 for error) to reportResult. reportResult sends outcomes whose
 * meta data mentions a profile link to the shared ProfileResultCollector. All other outcomes go to
 * commandResult, which uploads a LogData on a background coroutine using the stored server URL and
 * token.
 */
package ru.ixdaza.mdm.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.LogData
import ru.ixdaza.mdm.data.model.MDMSettings
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

/**
 * Injected as a singleton, so every caller shares one ProfileResultCollector and one ApiService.
 */
@Singleton
class SettingsExecutor @Inject constructor(
    private val sharedPref: ISharedPreferenceHelper,
    private val apiService: ApiService,
    private val policyController: DevicePolicyController,
    private val profileResultCollector: ProfileResultCollector
) {
    /**
     * Only an option_state of exactly 1 enables a feature; any other value disables it. For
     * example, option_id 7 with state 0 turns auto-rotation off. An unknown option_id is only
     * logged, and no result is reported for it.
     */
    fun executeSetting(context: Context, settings: MDMSettings) {
        val optionId = settings.option_id
        val enable = settings.option_state == 1
        val metaData = settings.meta_data
        val id = settings.id

        when (optionId) {
            1 -> manageWifi(context, enable, metaData, id)
            2 -> manageBluetooth(context, enable, metaData, id)
            3 -> manageNFC(context, enable, metaData, id)
            4 -> manageCellNet(context, enable, metaData, id)
            5 -> manageSilentMode(context, enable, metaData, id)
            6 -> manageLocationService(enable, metaData, id)
            7 -> manageScreenRotation(context, enable, metaData, id)
            8 -> managePowerSavingMode(context, enable, metaData, id)
            9 -> manageVPN(enable, metaData, id)
            else -> Log.w("SettingsExecutor", optionId.toString())
        }
    }

    /**
     * A false return from setAlwaysOnVpn and a thrown exception both produce the same error event.
     * The method is public, so callers can use it without going through executeSetting.
     */
    fun manageVPN(enable: Boolean, metaData: String?, id: Int) {
        try {
            val success = policyController.setAlwaysOnVpn(enable)

            if (success) {
                reportResult(566, 0, metaData, id) // VPN_FORCED_SUCCESS
            } else {
                reportResult(567, 2, metaData, id) // VPN_FORCED_ERROR
            }
        } catch (e: Exception) {
            reportResult(567, 2, metaData, id) // VPN_FORCED_ERROR
        }
    }

    fun findInstalledVpnApps(context: Context): List<String> {
        val pm = context.packageManager

        // VpnService.SERVICE_INTERFACE - это стандартное действие для любых VPN-клиентов
        val intent = Intent(VpnService.SERVICE_INTERFACE)

        // Ищем сервисы, которые реагируют на этот интент
        val resolveInfos = pm.queryIntentServices(intent, PackageManager.GET_META_DATA)

        // Returns one entry per matching service and does not deduplicate, so a package exposing
        // two VPN services is listed twice. Services with no serviceInfo are dropped.
        return resolveInfos.mapNotNull { it.serviceInfo?.packageName }
    }

    // Результаты профиля идут в сборщик, остальные отправляются на сервер
    private fun reportResult(eventId: Int, typeId: Int, metaData: String?, settingId: Int) {
        // This is a plain substring test on the raw meta data text. On the profile path the event
        // id is dropped, and any typeId other than 0 counts as an error.
        if (metaData != null && metaData.contains("profile_link_id")) {
            if (typeId == 0) profileResultCollector.addSettingsSuccess(settingId)
            else profileResultCollector.addSettingsError(settingId)
        } else {
            commandResult(eventId, typeId, metaData, settingId)
        }
    }

    @SuppressLint("PrivateApi")
    private fun manageCellNet(context: Context, enable: Boolean, metaData: String?, settingId: Int) {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val methodName = "setDataEnabled"
            // getDeclaredMethod searches only the runtime class of this TelephonyManager instance.
            // If the method is absent there, the lookup throws, and the general catch reports the
            // error event.
            val method = tm.javaClass.getDeclaredMethod(methodName, Boolean::class.java)
            // Needed because the target method is not public; without it, invoke throws
            // IllegalAccessException.
            method.isAccessible = true
            method.invoke(tm, enable)
            reportResult(556, 0, metaData, settingId) // DATA_ENABLED_SUCCESS
        } catch (e: SecurityException) {
            reportResult(557, 2, metaData, settingId) // DATA_ENABLED_ERROR
        } catch (e: Exception) {
            reportResult(557, 2, metaData, settingId) // DATA_ENABLED_ERROR
        }
    }

    @SuppressLint("NewApi")
    private fun manageNFC(context: Context, enable: Boolean, metaData: String?, settingId: Int) {
        // A null adapter means the device has no NFC, so an error is reported before any
        // reflection is attempted.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context) ?: run {
            reportResult(555, 2, metaData, settingId) // NFC_ERROR (NFC не поддерживается)
            return
        }
        try {
            val methodName = if (enable) "enable" else "disable"
            // Looks up the no-argument enable or disable method of the adapter's class, chosen by
            // the requested state.
            val method = nfcAdapter.javaClass.getDeclaredMethod(methodName)
            method.isAccessible = true
            // The Boolean returned by the hidden method decides between the success and error
            // events.
            val result = method.invoke(nfcAdapter) as Boolean
            if (result) {
                reportResult(554, 0, metaData, settingId) // NFC_SUCCESS
            } else {
                reportResult(555, 2, metaData, settingId) // NFC_ERROR
            }
        } catch (e: Exception) {
            reportResult(555, 2, metaData, settingId) // NFC_ERROR
        }
    }

    private fun managePowerSavingMode(
        context: Context,
        enable: Boolean,
        metaData: String?,
        settingId: Int
    ) {
        try {
            // Writing to Settings.Global needs WRITE_SECURE_SETTINGS. Without it the call throws
            // SecurityException, which the catch turns into the error event.
            Settings.Global.putInt(
                context.contentResolver,
                "low_power",
                if (enable) 1 else 0
            )
            reportResult(BasicLog.POWER_SAVE_CONFIG_APPLIED, 0, metaData, settingId)
        } catch (e: Exception) {
            reportResult(BasicLog.POWER_SAVE_CONFIG_ERROR, 2, metaData, settingId)
        }
    }

    private fun manageScreenRotation(
        context: Context,
        enable: Boolean,
        metaData: String?,
        settingId: Int
    ) {
        try {
            // Writing Settings.System needs the WRITE_SETTINGS permission. A value of 1 turns
            // auto-rotation on, and 0 locks the current orientation.
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                if (enable) 1 else 0
            )
            reportResult(562, 0, metaData, settingId) // ROTATION_SUCCESS
        } catch (e: Exception) {
            reportResult(563, 2, metaData, settingId) // ROTATION_ERROR
        }
    }

    @SuppressLint("MissingPermission")
    private fun manageBluetooth(context: Context, enable: Boolean, metaData: String?, settingId: Int) {
        // With no Bluetooth adapter the method returns at once and reports nothing.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        // Автоматическое принятие разрешения, если приложение является Device Owner
        if (Build.VERSION.SDK_INT >= 31) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(context, KioskModeReceiver::class.java)
            val packName = context.packageName

            try {
                // From API 31 the app grants itself BLUETOOTH_CONNECT through the device-admin
                // component. If that grant throws, the error is reported and nothing else is done.
                dpm.setPermissionGrantState(
                    adminComponent,
                    packName,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            } catch (e: SecurityException) {
                reportResult(BasicLog.BLUETOOTH_CONFIG_ERROR, 2, metaData, settingId)
                return
            }

            // If the permission is still not granted after the grant call, the method returns here
            // without reporting any result.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        try {
            // The adapter is toggled only when its state differs from the requested one. A device
            // already in the requested state still gets the success event, and the return values
            // of enable and disable are not checked.
            if (enable && !bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
            } else if (!enable && bluetoothAdapter.isEnabled) {
                bluetoothAdapter.disable()
            }

            reportResult(BasicLog.BLUETOOTH_CONFIG_APPLIED, 0, metaData, settingId)
        } catch (e: Exception) {
            reportResult(BasicLog.BLUETOOTH_CONFIG_ERROR, 2, metaData, settingId)
        }
    }

    /**
     * The id defaults to null, so this method can be called directly without a setting id. Results
     * that go to the server do not use the id.
     */
    fun commandResult(
        eventId: Int,
        typeId: Int,
        metaData: String?,
        id: Int? = null
    ) {
        try {
            // Routes to the permission lists of the collector, not the settings lists; a null
            // id records nothing.
            if (metaData?.contains("profile_link_id") == true) {
                if (typeId == 0) {
                    id?.let { profileResultCollector.addPermissionsSuccess(it) }
                } else {
                    id?.let { profileResultCollector.addPermissionsError(it) }
                }
            } else {
                try {
                    // The base URL is updated before the upload is launched so that the request
                    // goes to the stored server. If the update fails, it is only logged and the
                    // upload goes ahead with the previous base URL.
                    val serverUrl = sharedPref.getServerUrl()

                    if (serverUrl != null) {
                        RetrofitClient.updateBaseUrl(serverUrl)
                    }
                } catch (e: Exception) {
                    Log.e("CommandExecutor", "Base URL update failed: ${e.message}", e)
                }

                // A new scope is created for each call, so the upload is not tied to any
                // lifecycle. This method returns before the request finishes.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val token = sharedPref.getToken()

                        // Without a stored token nothing is sent, and no error is logged.
                        if (token != null) {
                            val authHeader = "Bearer $token"
                            val logData = LogData(
                                typeId,
                                eventId,
                                metaData,
                                Utils.getCurrentDateTime()
                            )

                            apiService.uploadLog(authHeader, logData)
                        }
                    } catch (e: Exception) {
                        // Обработка сетевых ошибок
                        Log.e("CommandExecutor", "Network call failed: ${e.message}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("CommandExecutor", "Unexpected error: ${e.message}", e)
        }

        // The local debug line is written on every path, including profile results that were never
        // uploaded.
        val status = if (typeId == 0) "Success" else "Error"

        Log.d("CommandExecutor", "$status: Command $eventId - $metaData")
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun manageWifi(context: Context, enable: Boolean, metaData: String?, settingId: Int) {
        try {
            // The application context is used to obtain the WifiManager.
            val appContext = context.applicationContext
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The Boolean from setWifiEnabled is discarded by the property setter, so only a
            // thrown exception leads to the error event.
            wifiManager.isWifiEnabled = enable

            reportResult(BasicLog.WIFI_CONFIG_APPLIED, 0, metaData, settingId)
        } catch (e: Exception) {
                reportResult(BasicLog.WIFI_CONFIG_ERROR, 2, metaData, settingId)
        }
    }

    private fun manageSilentMode(context: Context, enable: Boolean, metaData: String?, settingId: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Disabling restores the normal ringer, not vibrate.
        val mode = if (enable) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL

        try {
            audioManager.ringerMode = mode

            reportResult(BasicLog.SILENT_MODE_CONFIG_APPLIED, 0, metaData, settingId)
        } catch (e: Exception) {
            reportResult(BasicLog.SILENT_MODE_CONFIG_ERROR, 2, metaData, settingId)
        }
    }

    private fun manageLocationService(enable: Boolean, metaData: String?, settingId: Int) {
        // There is no try here, so an exception from the controller propagates out of
        // executeSetting and no error event is sent. Otherwise the success event is reported once
        // the call returns.
        policyController.setLocationEnabled(enable)

        reportResult(BasicLog.LOCATION_CONFIG_APPLIED, 0, metaData, settingId)
    }
}
