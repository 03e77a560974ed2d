/*
 * Keeps a record of crashes. Each reported throwable's stack trace is written to local storage
 * first. The trace is uploaded in the background only when debug mode is 1 and both a token and a
 * server URL are stored. sendAllStoredCrashes resends whatever is still on disk, so crashes saved
 * offline or outside debug mode wait for a later call.
 */
package ru.ixdaza.mdm.utils

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.CrashReport
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

@Singleton
class ExceptionReporter @Inject constructor(
    @ApplicationContext context: Context,
    private val prefs: ISharedPreferenceHelper,
    private val apiService: ApiService
) {

    private val crashStorage = CrashStorage(context.applicationContext)
    /**
     * SupervisorJob stops one failed upload from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportException(exception: Throwable) {
        val report = exception.stackTraceToString()

        // Saved before any upload attempt, so the report survives a skipped or failed send.
        crashStorage.saveCrash(report)

        sendIfAllowed(report)
    }

    private fun sendIfAllowed(report: String) {
        val debugMode = prefs.getDebugModeValue()

        if (debugMode != 1) return  // отправляем только в режиме отладки

        val token = prefs.getToken() ?: ""
        var url = prefs.getServerUrl() ?: ""

        if (token.isBlank() || url.isBlank()) return

        RetrofitClient.updateBaseUrl(url)

        scope.launch {
            try {
                apiService.uploadReport(
                    token = "Bearer $token",
                    crashReport = CrashReport(report)
                )

                // After a successful upload, every stored file whose text equals this report
                // exactly is deleted, including identical earlier crashes. If the upload fails,
                // the file stays.
                crashStorage.getAllCrashes().forEach { file ->
                    val text = file.readText()
                    if (text == report) crashStorage.deleteCrash(file)
                }

            } catch (e: Exception) {
                Log.e("ExceptionReporter", "Failed to send crash", e)
            }
        }
    }

    fun sendAllStoredCrashes() {
        val debugMode = prefs.getDebugModeValue()

        if (debugMode != 1) return  // отправляем только в режиме отладки

        val token = prefs.getToken() ?: ""
        var url = prefs.getServerUrl() ?: ""

        if (token.isBlank() || url.isBlank()) return

        RetrofitClient.updateBaseUrl(url)

        scope.launch {
            crashStorage.getAllCrashes().forEach { file ->
                try {
                    val report = file.readText()
                    apiService.uploadReport(
                        token = "Bearer $token",
                        crashReport = CrashReport(report)
                    )
                    file.delete()
                } catch (e: Exception) {
                    // оставляем — попробуем ещё раз
                }
            }
        }
    }
}
