/*
 * A foreground service that regularly reports changed device data to the server and applies the
 * commands, permissions and settings the server sends back. onCreate points the shared Retrofit
 * client at the stored server URL, starts the notification and posts one runnable on a main-thread
 * handler. Each run launches a coroutine on the IO scope that syncs and then reposts the same
 * runnable, so runs never overlap. When the applications list changed it goes out in chunks of 50,
 * otherwise all changes go in one request. A 403 response resets the device to the enrollment
 * screen and stops the service.
 */
package ru.ixdaza.mdm.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import retrofit2.Response

import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.ChangeableAndroidData
import ru.ixdaza.mdm.data.model.ResponseUpdatable
import ru.ixdaza.mdm.data.model.ResponseUpdate
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher
import ru.ixdaza.mdm.screens.BlockActivity
import ru.ixdaza.mdm.screens.enrollment.EnrollmentEvent
import ru.ixdaza.mdm.screens.enrollment.EnrollmentEventBus
import ru.ixdaza.mdm.screens.kiosk.KioskActivity
import ru.ixdaza.mdm.utils.ActivityTracker
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.PermissionExecutor
import ru.ixdaza.mdm.utils.SettingsExecutor
import ru.ixdaza.mdm.worker.DeviceInfoManager

@AndroidEntryPoint(Service::class)
class DeviceInfoService : Hilt_DeviceInfoService() {
    /**
     * Used only for timing; the sync work itself runs on the IO scope.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before its first post; scheduleNextRun reposts this same instance, so
     * onDestroy's removeCallbacksAndMessages drops the pending run.
     */
    private lateinit var runnable: Runnable
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later runs; the whole scope
     * is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Inject lateinit var sharedPref: ISharedPreferenceHelper
    @Inject lateinit var deviceInfoManager: DeviceInfoManager
    @Inject lateinit var apiService: ApiService
    @Inject lateinit var deviceInfoFetcher: IDeviceInfoFetcher
    @Inject lateinit var commandExecutor: CommandExecutor
    @Inject lateinit var permissionExecutor: PermissionExecutor
    @Inject lateinit var settingsExecutor: SettingsExecutor

    override fun onCreate() {
        super.onCreate()
        // An empty string is passed when no URL is stored, and syncDeviceInfo then stops the
        // service before any request is made.
        RetrofitClient.updateBaseUrl(sharedPref.getServerUrl() ?: "")

        startForeground(1, buildNotification())

        // The next run is posted only after syncDeviceInfo returns, so the 15 s gap is counted
        // from the end of the previous sync, not at a fixed rate.
        runnable = Runnable {
            serviceScope.launch {
                syncDeviceInfo()
                scheduleNextRun()
            }
        }
        handler.post(runnable)
    }

    /**
     * Collects changed parameters and sends applications in chunks of 50.
     */
    private suspend fun syncDeviceInfo() {
        val token = sharedPref.getToken()
        val url = sharedPref.getServerUrl()

        if (token.isNullOrEmpty() || url.isNullOrEmpty()) {
            stopSelf()
            return
        }

        val currentInfo = deviceInfoFetcher.getChangeableInfo()

        // 1. Извлекаем только те поля, которые изменились (включая большой список applications)
        @Suppress("UNCHECKED_CAST")
        val changedParams = deviceInfoManager.getChangedParameters(currentInfo) as Map<String, Any>

        // With nothing changed, no request is sent and the saved snapshot stays as it is.
        if (changedParams.isEmpty()) return

        // 2. Проверяем, есть ли в изменениях список приложений
        val hasApps = changedParams.containsKey("applications")
        // Entries that are not app maps are dropped. A missing or non-list value gives an empty list.
        val appsList = (changedParams["applications"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

        // Разбиваем приложения на чанки по 50
        val chunks = appsList.chunked(50)

        // Any exception, such as a network error, is swallowed. Since no snapshot is saved on that
        // path, the next run computes the same changes and retries. Cancellation is passed on.
        try {
            // If the "applications" key is present but its list is empty, the else branch sends
            // changedParams whole in one request.
            if (hasApps && chunks.isNotEmpty()) {
                var isForbidden = false
                var sentChunks = 0

                for ((index, chunk) in chunks.withIndex()) {
                    // Создаем временный объект параметров для текущей части
                    val chunkParams = mutableMapOf<String, Any>()
                    chunkParams["applications"] = chunk

                    // Остальные изменившиеся поля
                    // отправляем только с первой порцией, чтобы не дублировать данные
                    if (index == 0) {
                        val otherParams = changedParams.filterKeys { it != "applications" }
                        chunkParams.putAll(otherParams)
                    }

                    // The stored token goes in the Authorization header as a Bearer token on each
                    // chunk.
                    val response = apiService.updateDeviceInfo("Bearer $token", chunkParams)

                    if (response.isSuccessful) {
                        // A failed response other than 403 does not break the loop, so later
                        // chunks are still sent and only sentChunks falls short.
                        sentChunks++
                        // Поведение при успехе сохраняем из первой порции
                        if (index == 0) {
                            // Server actions are applied only from the first chunk's response; if
                            // that chunk fails, none are applied this run.
                            response.body()?.data?.let { executeActions(it) }
                        }
                    } else if (response.code() == 403) {
                        // A 403 stops the remaining chunks from being sent.
                        isForbidden = true
                        break
                    }
                }

                // Example: with 3 chunks where the second gets 403, sentChunks is 1, so no
                // snapshot is saved and the device is reset.
                if (isForbidden) handleForbidden()
                // The snapshot is saved only once every chunk got through, so a failed chunk's
                // apps are sent again on the next run.
                if (sentChunks == chunks.size) {
                    deviceInfoManager.saveDeviceInfo(currentInfo)
                    deviceInfoManager.saveSentDeviceInfo(currentInfo)
                }

            } else {
                // 3. Если список приложений не изменился или пуст, шлем весь пакет разом
                val response = apiService.updateDeviceInfo("Bearer $token", changedParams)
                handleSyncResponse(currentInfo, response)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }
    private fun handleSyncResponse(
        currentInfo: ChangeableAndroidData,
        response: Response<ResponseUpdate>
    ) {
        // On this path the snapshot is saved only when the body carries data, so a success with a
        // null body or null data resends the same changes next run.
        if (response.isSuccessful) {
            response.body()?.data?.let { data ->
                executeActions(data)
                deviceInfoManager.saveDeviceInfo(currentInfo)
                deviceInfoManager.saveSentDeviceInfo(currentInfo)
            }
        } else if (response.code() == 403) {
            handleForbidden()
        }
    }

   /**
    * Runs on the IO thread and applies in order server commands, then permissions, then settings;
    * a null list is skipped and a null meta_data is passed as an empty string.
    */
   private fun executeActions(data: ResponseUpdatable) {
        // 1. Server commands
        data.actions?.forEach { action ->
            commandExecutor.executeCommand(
                applicationContext,
                action.type_id,
                action.meta_data ?: ""
            )
        }

        // 2. Android system permissions
        // Commands arrive in the "permissions" field of the response
        data.permissions?.forEach { permission ->
            permissionExecutor.executePermission(applicationContext, permission)
        }
        data.settings?.forEach {setting->
            settingsExecutor.executeSetting(applicationContext, setting)
        }
    }

    /**
     * Posted to the main thread because syncDeviceInfo runs on the IO dispatcher and the reset
     * starts activities; stopSelf is delayed 1500 ms after the reset begins.
     */
    private fun handleForbidden() {
        Handler(Looper.getMainLooper()).post {
            launchMainActivity()
            Handler(Looper.getMainLooper()).postDelayed({ stopSelf() }, 1500)
        }
    }

    private fun scheduleNextRun() {
        // Reposts the same runnable 15000 ms later on the main-thread handler.
        handler.postDelayed(runnable, 15000)
    }

    override fun onDestroy() {
        // Removing all callbacks drops the pending run, and cancelling the scope cancels a sync
        // that is in flight.
        handler.removeCallbacksAndMessages(null)
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * A foreground service needs a notification; the channel's IMPORTANCE_NONE, minimum priority
     * and secret visibility keep it out of sight.
     */
    private fun buildNotification(): Notification {
        val channelId = "device_info_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "TMDM Sync", NotificationManager.IMPORTANCE_NONE
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.mdm_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
            .build()
    }

    /**
     * If MainActivity is current, only the ShowIdleState event is sent. Otherwise a full reset
     * runs: preferred activities are cleared, the kiosk and block screens are disabled,
     * MainActivity is enabled, lock-task, keyguard and status-bar limits are lifted, stored data
     * is cleared and MainActivity is started.
     */
    private fun launchMainActivity() {
        val currentActivity = ActivityTracker.getCurrentActivity()
        if (currentActivity is MainActivity) {
            CoroutineScope(Dispatchers.Main).launch {
                EnrollmentEventBus.send(EnrollmentEvent.ShowIdleState)
                Log.d("EnrollmentEventBus", "Sent ShowIdleState event")
            }
        } else {
            ActivityTracker.finishAllExceptMain()
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val component = ComponentName(this, KioskModeReceiver::class.java)
            try {
                Log.d("DeviceInfoService", "Clearing persistent preferred activities")
                // Each device-policy block has its own try, so a failure is only logged and the
                // later steps still run.
                dpm.clearPackagePersistentPreferredActivities(
                    component,
                    this.packageName
                )
            }catch (e: Exception) {
                Log.d("DeviceInfoService", e.message.toString())
            }
            Log.d("DeviceInfoService", "Disabling Kiosk and Block activities")
            // DONT_KILL_APP lets the component changes apply without ending this running process.
            packageManager.setComponentEnabledSetting(
                ComponentName(this, KioskActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            packageManager.setComponentEnabledSetting(
                ComponentName(this, BlockActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            Log.d("DeviceInfoService", "Enabling MainActivity")
            packageManager.setComponentEnabledSetting(
                ComponentName(this, MainActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            try {
                // An empty array leaves no package allowed to enter lock-task mode.
                dpm.setLockTaskPackages(component, arrayOf())
                dpm.setKeyguardDisabled(component, false)
                dpm.setStatusBarDisabled(component, false)
                dpm.clearPackagePersistentPreferredActivities(component, commandExecutor.getActivity(this)?.packageName)
            }catch (e: Exception) {
                Log.d("DeviceInfoService", e.message.toString())
            }
            try {
                // Ends lock-task mode on the activity commandExecutor returns, if any; errors are
                // ignored.
                commandExecutor.getActivity(this)?.stopLockTask()
            }catch (_: Exception){}
            sharedPref.clearData()
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity and removes activities above it.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
         Log.d("DeviceInfoService", "Starting MainActivity")
            startActivity(intent)
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * restarts the sync loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
