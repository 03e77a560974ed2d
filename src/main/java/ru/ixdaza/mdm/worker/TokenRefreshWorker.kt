/*
 * Background job that swaps the stored bearer token for a new one from the server. It reads the
 * token and server URL, points RetrofitClient at that URL, and then calls updateToken. A missing
 * token, URL or response body ends in failure with no retry. A non-successful response, an empty
 * new token or any thrown exception asks WorkManager to retry.
 */
package ru.ixdaza.mdm.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

class TokenRefreshWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * The service is first accessed at the updateToken call, which comes after updateBaseUrl has
     * run.
     */
    private val apiService: ApiService by lazy {
        RetrofitClient.retrofit.create(ApiService::class.java)
    }

    override suspend fun doWork(): Result {
        return try {

            val sharedPreferenceHelper = SharedPreferenceHelper(applicationContext)
            val token = sharedPreferenceHelper.getToken() ?: return Result.failure()
            val serverUrl = sharedPreferenceHelper.getServerUrl() ?: return Result.failure()


            RetrofitClient.updateBaseUrl(serverUrl)


            val response = apiService.updateToken("Bearer $token")

            if (response.isSuccessful) {
                val apiTokenData = response.body() ?: return Result.failure()


                val newToken = apiTokenData.data.token
                if (newToken.isNotEmpty()) {
                    sharedPreferenceHelper.saveToken(newToken)
                } else {
                    // An empty token leaves the stored one unchanged and asks WorkManager to
                    // retry.
                    return Result.retry()
                }

                // Re-enqueues the daily job; the UPDATE policy keeps it as a single job.
                TokenRefreshScheduler.scheduleDailyTokenRefresh(applicationContext)
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
