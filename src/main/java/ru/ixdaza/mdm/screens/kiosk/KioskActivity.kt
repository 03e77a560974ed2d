/*
 * Runs a locked-down kiosk screen for a device-management app and reports the outcome of the kiosk
 * command that opened it. onCreate reads the command extras, builds a two-route Compose navigation
 * graph and applies device-owner lock-task and system-UI restrictions. It then waits for a
 * validated network before starting the device info foreground service. Each setup outcome goes
 * through one of the top-level kiosk helpers into commandResult. That call either records the
 * result in the profile collector or uploads it as a log entry. exitKioskModeFully undoes the
 * restrictions and returns to MainActivity.
 */
package ru.ixdaza.mdm.screens.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.LogData
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.data.service.DeviceInfoService
import ru.ixdaza.mdm.ui.theme.ToolsIDMDMTheme
import ru.ixdaza.mdm.utils.ProfileResultCollector
import ru.ixdaza.mdm.utils.Utils

@AndroidEntryPoint(ComponentActivity::class)
class KioskActivity : Hilt_KioskActivity() {
    @Inject
    lateinit var sharedPref: ISharedPreferenceHelper

    @Inject
    lateinit var apiService: ApiService

    @Inject
    lateinit var profileResultCollector: ProfileResultCollector

    /**
     * Assigned during the first composition inside setContent, so it can only be used after the
     * content has been composed.
     */
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so commandResult never receives null metaData
        // from this activity and takes the upload path unless the text contains profile_link_id.
        val metaData = intent.getStringExtra("metaData") ?: ""
        // A missing extra gives null, so no result is reported. An extra that is present but not
        // stored as an int reads as -1.
        val commandId = if (intent.hasExtra("commandId")) {
            intent.getIntExtra("commandId", -1)
        } else null

        setContent {
            navController = rememberNavController()

            ToolsIDMDMTheme {
                KioskNavGraph()
            }
        }

        setupKioskMode(metaData, commandId)
        lifecycleScope.launch {
            waitForInternet(this@KioskActivity)
            startDeviceInfoService(this@KioskActivity)
        }


    }

    @Composable
    fun KioskNavGraph() {
        NavHost(navController = navController, startDestination = "kiosk_home") {
            composable("kiosk_home") {
                KioskHomeScreen(
                    onOpenMessaging = { navController.navigate("messages") },
                    onExitKiosk = { exitKioskModeFully() }
                )
            }
            composable("messages") {
                MessagingScreen(navController = navController)
            }
        }
    }

    /**
     * The back key only pops the messages route; on kiosk_home it is swallowed, so the user cannot
     * leave the kiosk screen this way.
     */
    override fun onBackPressed() {
        val currentRoute =
            navController.currentBackStackEntry?.destination?.route ?: "kiosk_home"
        if (currentRoute != "kiosk_home") {
            navController.popBackStack()
        }
    }

    private fun setupKioskMode(metaData: String, commandId: Int?) {
        try {
            val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(this, KioskModeReceiver::class.java)

            // Lock-task packages, keyguard and status bar policies can only be set by the device
            // owner, so other installs just log and skip them.
            if (dpm.isDeviceOwnerApp(packageName)) {
                // Allow only essential apps for kiosk
                val allowedPackages = listOf(
                    packageName,
                    "ru.diman169.notepad"
                ).filter {
                    isPackageInstalled(it)
                }

                // If no listed package is installed, the no-packages result is reported and the
                // method returns before any policy is applied or the default result is sent.
                if (allowedPackages.isEmpty()) {
                    lifecycleScope.launch {
                        kioskSetupNoPackages(commandId, this@KioskActivity, metaData)
                    }

                    return
                }

                // Replaces the whole lock-task allow list with the installed entries.
                dpm.setLockTaskPackages(adminComponent, allowedPackages.toTypedArray())
                dpm.setKeyguardDisabled(adminComponent, true)
                dpm.setStatusBarDisabled(adminComponent, true)
            } else {
                Log.w("KioskMode", "App is not device owner")
            }

            // Reached both after the policies are applied and when the app is not device owner, so
            // both cases report the default result.
            lifecycleScope.launch {
                kioskSetupDefault(
                    commandId,
                    this@KioskActivity,
                    metaData
                )

            }

        } catch (e: Exception) {
            // Any exception thrown while reading services or applying policies reports the failure
            // result instead of the default one.
            lifecycleScope.launch {
                kioskSetupFailure(commandId, this@KioskActivity, metaData )
            }

        }
    }

    fun exitKioskModeFully() {
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(this, KioskModeReceiver::class.java)

        // The inner try keeps a missing lock task from skipping the policy reset. If any policy
        // call below throws, the later steps are skipped: MainActivity is not started and the
        // saved kiosk flag stays unchanged.
        try {
            // First stop lock task if active
            try {
                stopLockTask()
            } catch (e: IllegalStateException) {
                // Lock task might not be active
                Log.w("KioskMode", "Lock task not active")
            }

            // Allow all system features
            dpm.setKeyguardDisabled(adminComponent, false)
            // Reverses the keyguard and status bar restrictions applied in setupKioskMode.
            dpm.setStatusBarDisabled(adminComponent, false)

            // Clear persistent preferred activities
            dpm.clearPackagePersistentPreferredActivities(adminComponent, packageName)

            // Return to main screen
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task, so this kiosk activity
            // is not left on the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

            // Update shared preferences
            sharedPref.saveKioskMode(false)
        } catch (e: Exception) {
            Log.e("KioskMode", "Error disabling kiosk mode", e)
        }
    }

    /**
     * typeId 0 counts as success and any other value as error. For example, kioskSetupDefault with
     * profile metaData and commandId 7 ends in addPermissionsSuccess(7).
     */
    fun commandResult(eventId: Int, typeId: Int, metaData: String?, id: Int? = null) {
        try {
            // Results of profile commands are collected per permission id instead of being
            // uploaded; with a null id nothing is recorded at all.
            if (metaData != null && metaData.contains("profile_link_id")) {
                if (typeId == 0) {
                    id?.let(profileResultCollector::addPermissionsSuccess)
                } else {
                    id?.let(profileResultCollector::addPermissionsError)
                }

            } else {
                try {
                    // A failed base-URL update is only logged, and the upload is still attempted
                    // with whatever base URL the client already has.
                    sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
                } catch (e: Exception) {
                    Log.e("CommandExecutor", "URL update failed: ${e.message}", e)
                }
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Returns after at most 15 seconds even without a network, so the upload
                        // is attempted either way and a failure only reaches the log.
                        waitUntilInternetAvailable(applicationContext)
                        apiService.uploadLog(
                            "Bearer ${sharedPref.getToken()}",
                            LogData(typeId, eventId, metaData, Utils.getCurrentDateTime())
                        )

                    } catch (e: Exception) {
                        Log.e("CommandExecutor", "Network failed: ${e.message}", e)
                    }
                }

            }
        } catch (e: Exception) {
            Log.e("CommandExecutor", "error: ${e.message}", e)
        }
    }

    /**
     * Flag 0 requests no extra package details. Only NameNotFoundException means not installed;
     * other exceptions propagate to the caller.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private suspend fun waitUntilInternetAvailable(
        context: Context,
        timeoutMillis: Long = 15000 // 15 сек
    ) {
        // Polls once per second. With the 15000 ms default that gives about 15 checks, after which
        // the timeout ends the wait and returns null, which is ignored.
        withTimeoutOrNull(timeoutMillis) {
            while (true) {
                if (hasActiveInternet(context)) return@withTimeoutOrNull
                delay(1000)
            }
        }
    }

    fun hasActiveInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a network that is connected but not yet validated
        // counts as offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private suspend fun waitForInternet(context: Context) {
        // Has no timeout, so startDeviceInfoService runs only once a validated network appears. If
        // lifecycleScope is cancelled first, the service is never started.
        suspendCancellableCoroutine { cont ->
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()

            val callback = internetCallback(cm, cont)
            cm.registerNetworkCallback(request, callback)

            // Unregisters the callback when the wait is cancelled, so it does not outlive a
            // destroyed activity.
            cont.invokeOnCancellation {
                cancelInternetWait(cm, callback)
            }
        }
    }

    private fun startDeviceInfoService(context: Context) {
        val serviceClass = DeviceInfoService::class.java

        // Checks first so that a service that is already running is not sent a second start
        // request.
        if (!isServiceRunning(context, serviceClass)) {
            val intent = Intent(context, serviceClass)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE places no limit on how many running services are returned; the match is by
        // class name only.
        return manager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == serviceClass.name }
    }
}

// Kiosk command results; a start without a command id reports nothing.
fun kioskSetupDefault(commandId: Int?, activity: KioskActivity, metaData: String) {
    // typeId 0 sends the result down the success path of commandResult.
    commandId?.let { activity.commandResult(0x1A9, 0, metaData, it) }
}

fun kioskSetupNoPackages(commandId: Int?, activity: KioskActivity, metaData: String) {
    // Reports the same event code and typeId 2 as kioskSetupFailure, so the two outcomes cannot be
    // told apart in the uploaded log.
    commandId?.let { activity.commandResult(0x1AA, 2, metaData, it) }
}

fun kioskSetupFailure(commandId: Int?, activity: KioskActivity, metaData: String) {
    commandId?.let { activity.commandResult(0x1AA, 2, metaData, it) }
}

/**
 * Resumes the wait once, on the first validated network, and unregisters itself.
 */
private fun internetCallback(
    cm: ConnectivityManager,
    cont: CancellableContinuation<Unit>
) = object : ConnectivityManager.NetworkCallback() {
    // Unregisters before resuming. The isActive check prevents resuming a continuation that is
    // already cancelled or resumed, which would otherwise throw.
    override fun onAvailable(network: Network) {
        cancelInternetWait(cm, this)
        if (cont.isActive) cont.resume(Unit)
    }
}

/**
 * The callback may already be unregistered by the other path, so a second call is ignored.
 */
private fun cancelInternetWait(cm: ConnectivityManager, callback: ConnectivityManager.NetworkCallback) {
    runCatching { cm.unregisterNetworkCallback(callback) }
}
