/*
 * Forwards a text message received by broadcast to the backend and broadcasts whether it was
 * accepted to the kiosk package. onReceive accepts only its own action, fetches the preference
 * helper and API service from the Hilt singleton component, and then works on the IO scope. There
 * it applies the stored server URL, reads the token, sends the message with a bearer header and
 * reports the outcome through sendResult. When no token is stored, nothing is sent and no result
 * is broadcast.
 */
package ru.ixdaza.mdm.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.Response
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.MessageBody
import ru.ixdaza.mdm.data.model.ResponseData
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

class MessageReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps a failure in one launched send from cancelling the scope for other
     * sends.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Dependencies are pulled from the application's singleton component when a broadcast arrives,
     * rather than injected into the receiver.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface MessageReceiverEntryPoint {
        fun sharedPreferenceHelper(): ISharedPreferenceHelper
        fun apiService(): ApiService
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with other actions, or without a "message" extra, end here with no result
        // broadcast.
        if (intent.action != "ru.ixdaza.mdm.SEND_MESSAGE") return
        val message = intent.getStringExtra("message") ?: return

        val entryPoint = EntryPointAccessors.fromApplication(
            context.applicationContext,
            MessageReceiverEntryPoint::class.java
        )
        val sharedPreferenceHelper = entryPoint.sharedPreferenceHelper()
        val apiService = entryPoint.apiService()

        // Keeps the process alive until the send and its result broadcast are done.
        val pendingResult = goAsync()
        serviceScope.launch {
            try {
                // The stored URL is applied before every send, so a changed server takes effect on
                // the next message.
                sharedPreferenceHelper.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
                val accessToken = sharedPreferenceHelper.getToken() ?: return@launch

                val response = sendMessageToBackend(apiService, accessToken, message)

                // Success needs both an HTTP 2xx and a body flag of true. For example, a 200 with
                // success=false, or with no body, counts as a failure.
                val resultSuccess = response.isSuccessful && response.body()?.success == true

                // Report the send result back to the kiosk app
                sendResult(context, resultSuccess)
            } catch (e: Exception) {
                Log.e("MessageReceiver", "Error sending message", e)
                sendResult(context, false)
            } finally {
                // Runs in every case, including the early return when there is no token.
                pendingResult.finish()
            }
        }
    }

    private fun sendResult(context: Context, success: Boolean) {
        context.sendBroadcast(Intent().apply {
            action = "ru.ixdaza.tkiosk.MESSAGE_SEND_RESULT"
            putExtra("message_sent_success", success)
            // Limits delivery to the kiosk package only.
            setPackage("ru.ixdaza.tkiosk")
        })
    }

    private suspend fun sendMessageToBackend(
        apiService: ApiService,
        accessToken: String,
        message: String
    ): Response<ResponseData> {
        return apiService.sendMessage("Bearer $accessToken", MessageBody(message))
    }
}
