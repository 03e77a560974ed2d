/*
 * Renews the device's stored auth token in the background. It reads the saved token and server
 * URL, sends the token as a Bearer header, and saves the token returned in the response body. A
 * failed call, an empty new token or any exception yields a retry, and only a saved token
 * schedules the next run.
 */
package ru.ixdaza.mdm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.worker.TokenRefreshScheduler

class TokenRefreshWorker(context: Context, workerParams: WorkerParameters) : 
    CoroutineWorker(context, workerParams) {
    
    /**
     * Created on first use, which in doWork comes after the base URL update.
     */
    private val apiService by lazy { 
        RetrofitClient.retrofit.create(ApiService::class.java)
    }
    
    override suspend fun doWork(): Result {
        return try {
            val context = applicationContext
            val sharedPreferenceHelper = SharedPreferenceHelper(context)
            
            val currentToken = sharedPreferenceHelper.getToken()
            val serverUrl = sharedPreferenceHelper.getServerUrl()
            
            // Without a stored token or server URL no retry can succeed, so the work fails
            // outright.
            if (currentToken == null || serverUrl == null) {
                return Result.failure()
            }
            
            // Update RetrofitClient base URL
            RetrofitClient.updateBaseUrl(serverUrl)
            
            val response = apiService.updateToken("Bearer $currentToken")
            
            if (response.isSuccessful) {
                val responseBody = response.body()
                if (responseBody != null) {
                    val newToken = responseBody.data.token
                    if (newToken.isNotEmpty()) {
                        sharedPreferenceHelper.saveToken(newToken)
                        
                        // Reschedule the next worker
                        TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
                        
                        Result.success()
                    } else {
                        Result.retry()
                    }
                } else {
                    // A successful response with no body is treated as final rather than retried.
                    Result.failure()
                }
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
