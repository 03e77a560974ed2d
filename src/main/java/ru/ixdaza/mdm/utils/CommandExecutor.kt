/*
 * Dispatches each server command by its action type id to DevicePolicyController,
 * PackageInstaller, the ringtone player or an activity, and turns every outcome into a
 * commandResult call. Some results come later: installs and uninstalls through
 * AppInstallBroadcastReceiver, ringing through stopRingtone, and launches of missing apps through
 * PendingLaunchQueue. commandResult sends results of profile actions to ProfileResultCollector and
 * all others to the server as a log upload on an IO coroutine. The ringtone field ties ring and
 * stop together, so both must reach the same singleton instance.
 */
package ru.ixdaza.mdm.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.LogData
import ru.ixdaza.mdm.data.model.UpdateData
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.receiver.AppInstallBroadcastReceiver
import ru.ixdaza.mdm.screens.kiosk.KioskActivity
import ru.ixdaza.mdm.screens.ringtone.RingtoneActivity

private const val TAG = "CommandExecutor"

/**
 * Carries out the server's commands by action type id and reports each outcome, either to the
 * profile collector or as a log upload to the server. The command id travels inside the meta data
 * JSON as "command_id".
 */
@Singleton
class CommandExecutor @Inject constructor(
    private val sharedPref: ISharedPreferenceHelper,
    private val apiService: ApiService,
    private val policyController: DevicePolicyController,
    private val profileResultCollector: ProfileResultCollector,
    private val exceptionReporter: ExceptionReporter
) {
    val mainApp = "ru.ixdaza.mdm"
    val kioskPackage = "ru.ixdaza.tkiosk"

    /**
     * One OkHttp client is shared by every download, reusing its connection pool and threads.
     */
    private val httpClient = OkHttpClient()

    // Kept here so the stop button of RingtoneActivity stops the same ringtone
    private var ringtone: Ringtone? = null

    /**
     * Runs on the caller's thread except for installs, which move to an IO coroutine; any
     * exception thrown directly here, including JSON errors from packageOf or the message parse,
     * is reported as the type's error result.
     */
    fun executeCommand(context: Context, typeId: Int, metaData: String) {
        // Parsed once up front, so the catch block can still report the id.
        val commandId = commandIdOf(metaData)
        try {
            when (typeId) {
                // BlockActivity reports the success itself
                BasicLog.ACTION_BLOCK -> policyController.lockDeviceToBlockScreen(context, metaData, commandId)

                // Unblocking needs a visible activity from ActivityTracker; with none in front it
                // fails at once.
                BasicLog.ACTION_UNBLOCK -> {
                    val activity = getActivity(context)
                    if (activity != null) policyController.unblockDevice(activity, metaData, commandId)
                    else commandResult(BasicLog.unblockError, 2, metaData, commandId)
                }

                BasicLog.ACTION_REBOOT -> {
                    // Success is reported as soon as rebootDevice returns without throwing.
                    policyController.rebootDevice()
                    commandResult(BasicLog.rebootSuccess, 0, metaData, commandId)
                }

                // The result arrives through AppInstallBroadcastReceiver
                BasicLog.ACTION_INSTALL -> installApp(context, metaData, typeId) {}

                BasicLog.ACTION_UNINSTALL -> {
                    val packageName = packageOf(metaData)
                    // The hash of the package name is the request code, so a second uninstall of
                    // the same package reuses and updates the same PendingIntent.
                    context.packageManager.packageInstaller.uninstall(
                        packageName,
                        installResultSender(context, packageName.hashCode(), metaData, typeId, commandId, packageName)
                    )
                }

                // A missing app_package throws JSONException, which the catch reports as this
                // type's error.
                BasicLog.ACTION_LAUNCH -> launchApp(context, packageOf(metaData), metaData, commandId)

                BasicLog.ACTION_CLEAR_APP_DATA -> policyController.clearAppData(packageOf(metaData)) { succeeded ->
                    if (succeeded) commandResult(BasicLog.appCacheDeleteSuccess, 0, metaData, commandId)
                    else commandResult(BasicLog.appCacheDeleteError, 2, metaData, commandId)
                }

                BasicLog.ACTION_SHOW_MESSAGE -> {
                    // A JSON body without a message key shows the raw meta data; a body that is
                    // not JSON throws and is reported as an error.
                    KioskMessageSender(context).sendMessage(JSONObject(metaData).optString("message", metaData))
                    commandResult(BasicLog.messageShowedSuccess, 0, metaData, commandId)
                }

                // The result is reported when the ringtone is stopped
                BasicLog.ACTION_RING -> {
                    // Stops any ringtone still playing, so a second ring command does not leave
                    // the first one sounding without a reference.
                    ringtone?.stop()
                    // getRingtone can return null; the null-safe calls then skip playback, but
                    // RingtoneActivity still opens.
                    ringtone = RingtoneManager.getRingtone(
                        context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    )
                    // Looping exists from API 28; below that the ringtone plays once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone?.isLooping = true
                    ringtone?.play()
                    // Starting an activity from a non-activity context needs NEW_TASK; the extras
                    // let the stop path report against this command.
                    context.startActivity(Intent(context, RingtoneActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("metaData", metaData)
                        putExtra("command", commandId)
                    })
                }

                // KioskActivity reports its setup result itself
                BasicLog.ACTION_KIOSK_ON -> {
                    // The sync service disables KioskActivity when the device is sent back to
                    // enrollment, so it is enabled again first.
                    context.packageManager.setComponentEnabledSetting(
                        ComponentName(context, KioskActivity::class.java),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    context.startActivity(Intent(context, KioskActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("metaData", metaData)
                        putExtra("commandId", commandId)
                    })
                }

                BasicLog.ACTION_KIOSK_OFF -> policyController.disableKioskModeForDcu(metaData, commandId)

                else -> Log.w(TAG, "Unknown command type: $typeId")
            }
        } catch (e: Exception) {
            // The error event id is derived from the type id; for example, type id 3 reports
            // blockError + 6.
            Log.e(TAG, "Command $typeId failed: ${e.message}", e)
            exceptionReporter.reportException(e)
            // Every error code is paired with its type id: 402 + 2 * type_id
            commandResult(BasicLog.blockError + 2 * typeId, 2, metaData, commandId)
        }
    }

    /**
     * The context is ignored; the result is ActivityTracker's last started activity that has not
     * been stopped, or null.
     */
    fun getActivity(context: Context): Activity? = ActivityTracker.getCurrentActivity()

    /**
     * Used both for launch commands and, from AppInstallBroadcastReceiver, for launches queued
     * until an install finished.
     */
    fun launchApp(context: Context, packageName: String, metaData: String, commandId: Int) {
        // Null when the package is missing or has no launcher activity; both cases are queued.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            // Not installed yet: AppInstallBroadcastReceiver launches it after its install
            PendingLaunchQueue.add(packageName, context, metaData, commandId)
            return
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
        // Success means the start request was sent; nothing waits for the app to appear.
        commandResult(BasicLog.appLaunchSuccess, 0, metaData, commandId)
    }

    /**
     * Downloads app_path of the meta data and installs it with PackageInstaller; progress goes
     * from 0 to 1. The install result arrives through AppInstallBroadcastReceiver.
     */
    fun installApp(context: Context, metaData: String, typeId: Int, onProgress: (Float) -> Unit) {
        // Read before the coroutine, so every error path can report it.
        val commandId = commandIdOf(metaData)
        // A new coroutine outside any scope on each call: the method returns at once and nothing
        // cancels the download.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A body that is not JSON, or one with no app_path, throws here and ends in
                // appInstallError.
                val json = JSONObject(metaData)
                val request = Request.Builder().url(json.getString("app_path")).build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Download failed: ${response.code}")
                    val body = response.body!!
                    // contentLength is -1 when the server sends no length; openWrite accepts that
                    // as an unknown size, and then no intermediate progress is reported.
                    val total = body.contentLength()
                    val installer = context.packageManager.packageInstaller
                    val sessionId = installer.createSession(
                        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    )
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("app.apk", 0, total).use { out ->
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                var written = 0L
                                var read = input.read(buffer)
                                while (read != -1) {
                                    out.write(buffer, 0, read)
                                    written += read
                                    // Progress is bytes written over the total; for example, 8192
                                    // of 32768 bytes gives 0.25. It is called on the IO thread.
                                    if (total > 0) onProgress(written.toFloat() / total)
                                    read = input.read(buffer)
                                }
                            }
                            // Flushes the written APK to disk before the session is committed.
                            session.fsync(out)
                        }
                        // The session id doubles as the PendingIntent request code, which keeps
                        // concurrent installs apart.
                        session.commit(
                            installResultSender(context, sessionId, metaData, typeId, commandId, json.optString("app_package"))
                        )
                    }
                }
                // Reaching 1 means the APK was handed to PackageInstaller, not that the install
                // finished.
                onProgress(1f)
            } catch (e: Exception) {
                Log.e(TAG, "Install failed: ${e.message}", e)
                // Only download and session errors land here; install failures after commit come
                // through the receiver.
                commandResult(BasicLog.appInstallError, 2, metaData, commandId)
            }
        }
    }

    /**
     * Wraps the update in install meta data with no command_id or profile_link_id, so its results
     * go to the server under command id 0.
     */
    fun installKioskUpdate(context: Context, update: UpdateData, onProgress: (Float) -> Unit) {
        val json = JSONObject()
            .put("app_name", update.name)
            .put("app_path", update.url)
            .put("app_package", update.`package`)
            .toString()
        installApp(context, json, BasicLog.ACTION_INSTALL, onProgress)
    }

    /**
     * The given activity is finished whether or not stopping succeeded; a null activity leaves any
     * screen open.
     */
    fun stopRingtone(activity: Activity?, context: Context, metaData: String, commandId: Int) {
        try {
            ringtone?.stop()
            // Clearing the field makes a second stop a no-op on the player that still reports
            // success.
            ringtone = null
            commandResult(BasicLog.audioSearchSuccess, 0, metaData, commandId)
        } catch (e: Exception) {
            commandResult(BasicLog.audioSearchError, 2, metaData, commandId)
        }
        activity?.finish()
    }

    /**
     * Here typeId is the result status, 0 for success and 2 for errors as called in this class,
     * not the action type; eventId names the event.
     */
    fun commandResult(eventId: Int, typeId: Int, metaData: String?, commandId: Int? = null) {
        try {
            // Results of profile actions go to the action lists of the collector; a null
            // commandId records nothing.
            if (metaData?.contains("profile_link_id") == true) {
                // The profile check above is a substring match on the raw text, and a null
                // metaData takes the server path.
                if (typeId == 0) {
                    commandId?.let { profileResultCollector.addActionsSuccess(it) }
                } else {
                    commandId?.let { profileResultCollector.addActionsError(it) }
                }
            } else {
                try {
                    // The base URL is refreshed from the stored server URL before each upload; a
                    // failure here is logged and the upload still runs.
                    sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
                } catch (e: Exception) {
                    Log.e(TAG, "Base URL update failed: ${e.message}", e)
                }

                // The upload is not awaited or retried, and the caller never learns whether it
                // worked.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val token = sharedPref.getToken()
                        // Without a stored token the result is not sent anywhere.
                        if (token != null) {
                            apiService.uploadLog(
                                "Bearer $token",
                                LogData(typeId, eventId, metaData, Utils.getCurrentDateTime())
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Network call failed: ${e.message}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error: ${e.message}", e)
        }

        // The local log line is written on every path, even when reporting failed.
        val status = if (typeId == 0) "Success" else "Error"

        Log.d(TAG, "$status: Command $eventId - $metaData")
    }

    // The meta data may be empty or not JSON; such commands get id 0
    private fun commandIdOf(metaData: String): Int =
        try {
            // optInt gives 0 when command_id is absent or not a number.
            JSONObject(metaData).optInt("command_id")
        } catch (e: Exception) {
            0
        }

    /**
     * Throws JSONException for text that is not JSON or lacks app_package; callers rely on the
     * catch in executeCommand.
     */
    private fun packageOf(metaData: String): String = JSONObject(metaData).getString("app_package")

    // Mutable, so PackageInstaller can add its status extras to the explicit intent
    private fun installResultSender(
        context: Context,
        requestCode: Int,
        metaData: String,
        typeId: Int,
        commandId: Int,
        packageName: String
    ): IntentSender {
        // The explicit component means only AppInstallBroadcastReceiver gets the status.
        val intent = Intent(context, AppInstallBroadcastReceiver::class.java).apply {
            action = AppInstallBroadcastReceiver.ACTION_INSTALL_STATUS
            putExtra("metaData", metaData)
            putExtra("typeId", typeId)
            putExtra("commandId", commandId)
            // The package name is set in advance, so the receiver can match a queued launch.
            putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        ).intentSender
    }
}
