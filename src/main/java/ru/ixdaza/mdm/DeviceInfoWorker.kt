/*
 * Reports device parameters that changed since the last successful send, acts on the server's
 * reply, and keeps itself running as a chain of one-time jobs. doWork loads the saved token and
 * server URL, points the shared Retrofit client at that URL, and asks DeviceInfoManager to compare
 * freshly fetched values with stored ones. Only the differences are posted. On success the fetched
 * values are stored, the returned actions, permissions and settings run in that order, and the
 * next run is queued.
 */
package ru.ixdaza.mdm

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixdaza.mdm.data.ApiService
import ru.ixdaza.mdm.data.RetrofitClient
import ru.ixdaza.mdm.data.SharedPreferenceHelper
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.DeviceInfoFetcher
import ru.ixdaza.mdm.utils.PermissionExecutor
import ru.ixdaza.mdm.utils.SettingsExecutor
import java.util.concurrent.TimeUnit

class DeviceInfoWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Built lazily, so it is first created inside doWork, after the base URL has been updated.
     */
    private val apiService by lazy {
        RetrofitClient.retrofit.create(ApiService::class.java)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val sharedPreferenceHelper = SharedPreferenceHelper(applicationContext)
            val token = sharedPreferenceHelper.getToken()
            val serverUrl = sharedPreferenceHelper.getServerUrl()

            // A missing token or empty URL ends in failure and queues no next run, so the chain
            // stops here.
            if (token == null) return@withContext Result.failure()
            if (serverUrl.isNullOrEmpty()) return@withContext Result.failure()

            RetrofitClient.updateBaseUrl(serverUrl)

            val deviceInfoManager = DeviceInfoManager(applicationContext)
            val changeableInfo = DeviceInfoFetcher(applicationContext).getChangeableInfo()
            val changedParameters = deviceInfoManager.getChangedParameters(changeableInfo)

            // When nothing has changed, no request is sent, but the next run is still queued so
            // polling goes on.
            if (changedParameters.isEmpty()) {
                scheduleNextRun()
                return@withContext Result.success()
            }

            val response = apiService.updateDeviceInfo(
                "Bearer $token",
                changedParameters
            )

            return@withContext when {
                response.isSuccessful -> {
                    // Values are stored only after the server accepts them, so a failed send
                    // stores nothing.
                    deviceInfoManager.saveDeviceInfo(changeableInfo)
                    deviceInfoManager.saveSentDeviceInfo(changeableInfo)
                    val data = response.body()?.data
                    data?.actions?.forEach {
                        CommandExecutor.executeCommand(applicationContext, it.type_id, it.meta_data.toString())
                    }

                    // Execute permissions if provided
                    data?.permissions?.forEach { permissionName ->
                        PermissionExecutor.executePermission(applicationContext, permissionName)
                    }

                    // Execute settings if provided
                    data?.settings?.forEach { settingName ->
                        SettingsExecutor.executeSetting(applicationContext, settingName)
                    }
                    scheduleNextRun()
                    Result.success()
                }
                // Server errors from 500 to 599 are retried by WorkManager; other codes, such as
                // 401 or 404, end in failure with no next run queued.
                response.code() in 500..599 -> {
                    Result.retry()
                }
                else -> {
                    Result.failure()
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a network error or one thrown by an executor, leads to a
            // retry rather than a failure.
            Result.retry()
        }
    }

    /**
     * The follow-up run waits 15 seconds and needs a network connection. Retries back off
     * exponentially from 1 minute. It is appended to this run, which still holds the unique name.
     */
    private fun scheduleNextRun() {
        val workRequest = OneTimeWorkRequestBuilder<DeviceInfoWorker>()
            .setInitialDelay(15, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()

        // APPEND_OR_REPLACE starts a fresh chain when the existing one has failed or been
        // cancelled, so the new run does not inherit that failure.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(
                "DeviceInfoWorker",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest
            )
    }
}
