/*
 * Applies permission records to the device as Android device-policy restrictions and reports each
 * outcome either to a shared per-profile result collector or to the server log endpoint.
 * executePermission branches on the record's type_id, calls the injected DevicePolicyController,
 * and then passes a fixed success or error code to logPermissionResult. The private manage*
 * helpers do the same work directly through DevicePolicyManager, most of them after a device-owner
 * check. logPermissionResult routes by the metaData text: profile-tagged results go into
 * ProfileResultCollector synchronously, while others are uploaded in a background coroutine when a
 * token and metaData exist. Status-bar state is also written to shared preferences.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.LogData
import ru.ixdaza.mdm.data.model.Permissions
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

/**
 * Service responsible for applying user permissions and restrictions to the device
 */
@Singleton
class PermissionExecutor @Inject constructor(
    private val sharedPref: ISharedPreferenceHelper,
    private val apiService: ApiService,
    private val policyController: DevicePolicyController,
    private val profileResultCollector: ProfileResultCollector
) {
    
    /**
     * Logs the success code first and uses the error code only if that logging call throws. The
     * policy call made by the caller happens before this; when it throws, executePermission logs
     * the error code itself.
     */
    private fun logSuccessOrError(
        success: Int,
        error: Int,
        permissions: Permissions,
        permissionId: Int
    ) {
        try {
            // logPermissionResult sends server uploads to a background coroutine, so a failed
            // upload never reaches this catch. Only something thrown synchronously inside
            // logPermissionResult switches to the error code.
            logPermissionResult(0, success, permissions.meta_data, permissionId)
        } catch (e: Exception) {
            // Status 2 is passed as typeId. logPermissionResult records any non-zero typeId as an
            // error in the collector, or sends it unchanged to the server.
            logPermissionResult(2, error, permissions.meta_data, permissionId)
        }
    }

    /**
     * Apply a single permission to the device using the given context
     */
    fun executePermission(context: Context, permission: Permissions) {
        val permissionId = permission.id
        
        // Every branch calls the controller before logging, so a throwing controller call skips
        // that branch's success/error pair. The catch below then computes its code as
        // systemSettingsEnabledError + 2 × type_id. For example, type_id 3 (Bluetooth) gives
        // systemSettingsEnabledError + 6 rather than the literal passed in that branch.
        try {
            // Restriction branches pass value to the controller unchanged. Screenshots, camera and
            // status bar instead derive a boolean by comparing value with 2, so values 0 and 1
            // both mean "not disabled" there. For example, value 1 on type 6 calls
            // setCameraDisabled(false).
            when (permission.type_id) {
                0 -> { // user restrictions
                    policyController.setUserRestrictions(permission.value)
                    logSuccessOrError(
                        BasicLog.systemSettingsEnabledSuccess,
                        BasicLog.systemSettingsEnabledError,
                        permission,
                        permissionId
                    )
                }
                1 -> { // Wi-Fi
                    policyController.setRestriction(
                        UserManager.DISALLOW_CONFIG_WIFI,
                        permission.value
                    )
                    logSuccessOrError(
                        BasicLog.wifiSettingsSuccess,
                        BasicLog.wifiSettingsError,
                        permission,
                        permissionId
                    )
                }
                2 -> { // Wi-Fi tethering
                    policyController.setRestriction(
                        UserManager.DISALLOW_CONFIG_TETHERING,
                        permission.value
                    )
                    logSuccessOrError(
                        454,
                        455,
                        permission,
                        permissionId
                    )
                }
                3 -> { // Bluetooth
                    policyController.setRestriction(
                        UserManager.DISALLOW_CONFIG_BLUETOOTH,
                        permission.value
                    )
                    logSuccessOrError(
                        456,
                        457,
                        permission,
                        permissionId
                    )
                }
                4 -> { // screenshots
                    policyController.setScreenCaptureDisabled(
                        permission.value == 2
                    )
                    logSuccessOrError(
                        458,
                        459,
                        permission,
                        permissionId
                    )
                }
                5 -> { // mobile network
                    policyController.setRestriction(
                        UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
                        permission.value
                    )
                    logSuccessOrError(
                        460,
                        461,
                        permission,
                        permissionId
                    )
                }
                6 -> { // camera
                    policyController.setCameraDisabled(permission.value == 2)
                    logSuccessOrError(
                        462,
                        463,
                        permission,
                        permissionId
                    )
                }
                7 -> { // airplane mode
                    policyController.setRestriction(UserManager.DISALLOW_AIRPLANE_MODE, permission.value)
                    logSuccessOrError(
                        464,
                        465,
                        permission,
                        permissionId
                    )
                }
                8 -> { // VPN
                    policyController.setRestriction(UserManager.DISALLOW_CONFIG_VPN, permission.value)
                    logSuccessOrError(
                        466,
                        467,
                        permission,
                        permissionId
                    )
                }
                9 -> { // NFC
                    policyController.setRestriction(UserManager.DISALLOW_OUTGOING_BEAM, permission.value)
                    logSuccessOrError(
                        468,
                        469,
                        permission,
                        permissionId
                    )
                }
                10 -> { // status bar
                    policyController.setStatusBarDisabled(permission.value == 2)
                    // The preference is saved only after the controller call returns, so a
                    // throwing setStatusBarDisabled leaves the stored flag unchanged.
                    sharedPref.saveStatusBarDisabled(permission.value == 2)
                    logSuccessOrError(
                        470,
                        471,
                        permission,
                        permissionId
                    )
                }
                else -> {
                    // Unknown types produce only a local warning. logPermissionResult is never
                    // called, so neither the collector nor the server learns about this permission
                    // id.
                    Log.w("PermissionExecutor", "Unknown type_id ${permission.type_id}")
                }
            }
        } catch (e: Exception) {
            // A policy call that throws reports the branch's error code, one above its success code.
            logPermissionResult(2, BasicLog.systemSettingsEnabledError + 2 * permission.type_id, permission.meta_data, permissionId)
        }
    }
    
    /**
     * Takes the raw value directly: allow == 2 disables the status bar, and any other value
     * enables it. Unlike branch 10 above, the preference is written before the controller call, so
     * it changes even when the controller throws. Only SecurityException becomes code 471; any
     * other exception propagates to the caller without a log.
     */
    fun manageStatusBar(allow: Int, metaData: String?, permissionId: Int) {
        try {
            sharedPref.saveStatusBarDisabled(allow == 2)
            policyController.setStatusBarDisabled(allow == 2)
            logPermissionResult(
                0,
                470,
                metaData,
                permissionId
            )
        } catch (e: SecurityException) {
            logPermissionResult(
                2,
                471,
                metaData,
                permissionId
            )
        }
    }

    /**
     * The cast is unchecked against null, so it throws if the service lookup returns nothing.
     */
    fun getDevicePolicyManager(context: Context): DevicePolicyManager {
        return context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    /**
     * Every DevicePolicyManager call in this class is made on behalf of this component. The
     * platform rejects admin calls for a component that is not an active admin with
     * SecurityException.
     */
    fun getAdminComponent(context: Context): ComponentName {
        return ComponentName(context, KioskModeReceiver::class.java)
    }

    /**
     * Only SecurityException is caught here. setUserRestrictions rethrows other failures as
     * RuntimeException, so allow = 3 raises IllegalArgumentException, gets wrapped, and escapes
     * this method with nothing logged.
     */
    private fun manageSystemSettings(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        // When this package is not device owner, no restriction is attempted and the error code is
        // logged straight away.
        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setUserRestrictions(devicePolicyManager, adminComponent, allow)
                logPermissionResult(0, BasicLog.systemSettingsEnabledSuccess, metaData, permissionId)
            } catch (e: SecurityException) {
                logPermissionResult(2, BasicLog.systemSettingsEnabledError, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, BasicLog.systemSettingsEnabledError, metaData, permissionId)
        }
    }

    /**
     * Uses the same device-owner gate and code pairing as manageSystemSettings, but for the single
     * Wi-Fi configuration restriction. setRestriction ignores allow values outside 0–2, so such a
     * value still logs the success code.
     */
    private fun manageWiFiSettings(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_CONFIG_WIFI, allow)
                logPermissionResult(0, BasicLog.wifiSettingsSuccess, metaData, permissionId)
            } catch (e: SecurityException) {
                logPermissionResult(2, BasicLog.wifiSettingsError, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, BasicLog.wifiSettingsError, metaData, permissionId)
        }
    }

    /**
     * Uses the outgoing-beam restriction with the same 468/469 pair that branch 9 of
     * executePermission uses.
     */
    private fun manageNfc(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_OUTGOING_BEAM, allow)
                logPermissionResult(0, 468, metaData, permissionId)
            } catch (e: SecurityException) {
                logPermissionResult(2, 469, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 469, metaData, permissionId)
        }
    }

    /**
     * Shares the 466/467 pair with branch 8 of executePermission. Only SecurityException maps to
     * the error code.
     */
    private fun manageVpn(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_CONFIG_VPN, allow)
                logPermissionResult(0, 466, metaData, permissionId)
            } catch (e: SecurityException) {
                logPermissionResult(2, 467, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 467, metaData, permissionId)
        }
    }

    private fun manageAirplane(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                // Note: DISALLOW_AIRPLANE_MODE is only available on API 28+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_AIRPLANE_MODE, allow)
                }
                // This line is reached on every API level, so below API 28 the success code 464 is
                // logged even though no restriction was set.
                logPermissionResult(0, 464, metaData, permissionId)
            } catch (e: SecurityException) {
                logPermissionResult(2, 465, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 465, metaData, permissionId)
        }
    }

    /**
     * Catches every Exception, not only SecurityException, so any failure of the restriction call
     * is logged as 455, unlike the Wi-Fi, NFC and VPN helpers.
     */
    private fun manageWiFiAccessPoint(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_CONFIG_TETHERING, allow)
                logPermissionResult(0, 454, metaData, permissionId)
            } catch (e: Exception) {
                logPermissionResult(2, 455, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 455, metaData, permissionId)
        }
    }

    private fun manageBluetoothSettings(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH, allow)
                logPermissionResult(0, 456, metaData, permissionId)
            } catch (e: Exception) {
                logPermissionResult(2, 457, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 457, metaData, permissionId)
        }
    }

    /**
     * There is no device-owner check: the call is attempted directly, and only a SecurityException
     * is reported as 459. Values 0 and 1 both leave screen capture enabled.
     */
    private fun manageScreenshotPermission(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)
        val disable = allow == 2 // 0 = Allow, 1 = Not allowed, 2 = Disable

        try {
            devicePolicyManager.setScreenCaptureDisabled(adminComponent, disable)
            logPermissionResult(0, 458, metaData, permissionId)
        } catch (e: SecurityException) {
            logPermissionResult(2, 459, metaData, permissionId)
        }
    }

    private fun manageMobileNetworkSettings(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)

        if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            try {
                setRestriction(devicePolicyManager, adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, allow)
                logPermissionResult(0, 460, metaData, permissionId)
            } catch (e: Exception) {
                logPermissionResult(2, 461, metaData, permissionId)
            }
        } else {
            logPermissionResult(2, 461, metaData, permissionId)
        }
    }

    /**
     * Works like the screenshot helper, but catches every Exception, so any failure of
     * setCameraDisabled becomes 463.
     */
    private fun manageCameraAccess(context: Context, allow: Int, metaData: String?, permissionId: Int) {
        val devicePolicyManager = getDevicePolicyManager(context)
        val adminComponent = getAdminComponent(context)
        val disable = allow == 2 // 0 = Allow, 1 = Not allowed, 2 = Disable

        try {
            devicePolicyManager.setCameraDisabled(adminComponent, disable)
            logPermissionResult(0, 462, metaData, permissionId)
        } catch (e: Exception) {
            logPermissionResult(2, 463, metaData, permissionId)
        }
    }

    /**
     * Treats the restrictions as one group: allow 0 or 1 clears every listed restriction, 2 adds
     * every one, and any other value throws. Calls run in list order, so a failure midway leaves
     * earlier entries changed and later ones untouched. The name half of each pair is used only
     * for debug output.
     */
    private fun setUserRestrictions(
        devicePolicyManager: DevicePolicyManager,
        adminComponent: ComponentName,
        allow: Int
    ) {
        // Collect all restrictions to apply
        val restrictions = mutableListOf<Pair<String, String>>()

        // Base restrictions for all API levels
        restrictions.add(UserManager.DISALLOW_FACTORY_RESET to "DISALLOW_FACTORY_RESET")
        restrictions.add(UserManager.DISALLOW_ADD_USER to "DISALLOW_ADD_USER")
        restrictions.add(UserManager.DISALLOW_NETWORK_RESET to "DISALLOW_NETWORK_RESET")
        restrictions.add(UserManager.DISALLOW_REMOVE_USER to "DISALLOW_REMOVE_USER")
        restrictions.add(UserManager.DISALLOW_MODIFY_ACCOUNTS to "DISALLOW_MODIFY_ACCOUNTS")
        restrictions.add(UserManager.DISALLOW_DEBUGGING_FEATURES to "DISALLOW_DEBUGGING_FEATURES")
        restrictions.add(UserManager.DISALLOW_SAFE_BOOT to "DISALLOW_SAFE_BOOT")
        restrictions.add(UserManager.DISALLOW_FUN to "DISALLOW_FUN")

        // API 28+ (Android 9+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // These two are added only on API 28 and later, so the group holds eight restrictions
            // on older devices and ten on newer ones.
            restrictions.add(UserManager.DISALLOW_USER_SWITCH to "DISALLOW_USER_SWITCH")
            restrictions.add(UserManager.DISALLOW_CONFIG_DATE_TIME to "DISALLOW_CONFIG_DATE_TIME")
        }

        try {
            when (allow) {
                0, 1 -> { // Allow or Not Allowed: clear restrictions
                    restrictions.forEach { (key, name) ->
                        devicePolicyManager.clearUserRestriction(adminComponent, key)
                        Log.d("UserRestrictions", "Cleared: $name")
                    }
                }
                2 -> { // Disabled: apply restrictions
                    restrictions.forEach { (key, name) ->
                        devicePolicyManager.addUserRestriction(adminComponent, key)
                        Log.d("UserRestrictions", "Restricted: $name")
                    }
                }
                else -> throw IllegalArgumentException("Invalid allow value")
            }
        } catch (e: SecurityException) {
            // Rethrowing with the same type lets callers that catch only SecurityException, such
            // as manageSystemSettings, still handle it.
            throw SecurityException("Device admin permission required", e)
        } catch (e: Exception) {
            // A SecurityException thrown from the previous clause is not caught here, because
            // sibling catch clauses do not see each other's throws. Everything else, including the
            // invalid-allow IllegalArgumentException, leaves as RuntimeException.
            throw RuntimeException("Failed to set user restrictions", e)
        }
    }

    /**
     * Maps allow onto a single restriction: 0 or 1 clears it and 2 adds it. Any other value does
     * nothing and returns normally, so the callers shown still go on to log success.
     */
    private fun setRestriction(
        devicePolicyManager: DevicePolicyManager,
        adminComponent: ComponentName,
        restriction: String,
        allow: Int
    ) {
        when (allow) {
            0, 1 -> devicePolicyManager.clearUserRestriction(adminComponent, restriction)
            2 -> devicePolicyManager.addUserRestriction(adminComponent, restriction)
        }
    }

    /**
     * typeId 0 counts as success and any other value as error when routed to the collector. A
     * profile-tagged result is matched by substring only: any metaData text containing
     * "profile_link_id" goes to the collector, and null metaData never does.
     */
    private fun logPermissionResult(
        typeId: Int,
        actionType: Int,
        metaData: String?,
        permissionId: Int
    ) {
        // Check if the metaData contains profile_link_id to determine if this is from a profile
        if (metaData?.contains("profile_link_id") == true) {
            // If this is from a profile, add results to the profile collectors
            if (typeId == 0) {
                // These permission ids feed the shared ProfileResultCollector singleton, whose
                // lists persist until clearAll is called on it.
                profileResultCollector.addPermissionsSuccess(permissionId)
            } else {
                profileResultCollector.addPermissionsError(permissionId)
            }
        } else {
            // If this is not from a profile, log directly to the API
            CoroutineScope(Dispatchers.IO).launch {
                // The upload runs in a new IO scope that nothing awaits or cancels, so this method
                // returns before the request is made and network errors never reach the caller's
                // try/catch.
                try {
                    // The base URL is refreshed before each upload so that a changed server URL in
                    // preferences takes effect. When serverUrl is null, the client keeps whatever
                    // base it already had.
                    sharedPref.serverUrl?.let { RetrofitClient.updateBaseUrl(it) }

                    // Nothing is sent when either the token or metaData is null. For example, a
                    // call with metaData = null is not profile-tagged, reaches this point, and is
                    // dropped without any log line.
                    sharedPref.token?.let { token ->
                        metaData?.let { meta ->
                            apiService.uploadLog(
                                "Bearer $token",
                                LogData(
                                    typeId,
                                    actionType,
                                    meta,
                                    getCurrentDateTime()
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Upload failures are only written to the local log; nothing is retried.
                    Log.e("PermissionExecutor", "Network failed: ${e.message}", e)
                }
            }
        }
    }

    // Utility function to get current date and time in the format "yyyy-MM-dd HH:mm:ss"
    private fun getCurrentDateTime(): String {
        // A fresh formatter is created on each call, so concurrent IO coroutines never share one
        // SimpleDateFormat, which is not thread-safe. The text uses the device's default time zone
        // and the default locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDate = Date()
        return sdf.format(currentDate)
    }
}
