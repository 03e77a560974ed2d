package ru.ixdaza.mdm.screens.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.MessageBody
import ru.ixdaza.mdm.data.model.ResponseData
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

/**
 * ViewModel for the message screen, holds UI state and handles user intents (EnterMessage, SendMessage).
 * Uses ISharedPreferenceHelper and ApiService to send the message to the server.
 */
@HiltViewModel
open class MessageViewModel @Inject constructor(
    private val apiService: ApiService,
    private val sharedPref: ISharedPreferenceHelper,
) : ViewModel(), IMessageViewModel {

    private val _state = MutableStateFlow(MessagingState())
    override val state: StateFlow<MessagingState> = _state.asStateFlow()

    /** Sets state directly (for instrumented tests). */
    fun setStateForTest(newState: MessagingState) {
        _state.value = newState
    }

    override fun processIntent(intent: MessagingIntent) {
        when (intent) {
            is MessagingIntent.EnterMessage -> _state.update {
                // Typing resets the result flags, so an earlier outcome or navigation request is
                // not replayed.
                it.copy(
                    messageText = intent.text,
                    isMessageSent = null,
                    navigateBack = false,
                )
            }
            is MessagingIntent.SendMessage -> sendMessage()
        }
    }

    override fun sendMessage() {
        viewModelScope.launch {
            val text = _state.value.messageText.trim()
            // Read inside the coroutine, so a second send while one is in flight returns here;
            // whitespace-only text is never sent.
            if (text.isBlank() || _state.value.isSending) return@launch
            _state.update { it.copy(isSending = true) }
            try {
                // With no stored token withServerToken throws, and the catch below reports failure.
                withServerToken { token ->
                    val response = performSendMessage(token, text)
                    val body = response.body()
                    // A 2xx reply alone is not enough; the body must also report success, and a
                    // null body counts as failure.
                    if (response.isSuccessful && body?.success == true) {
                        _state.update {
                            // Clearing the text and setting navigateBack together lets the screen
                            // leave once, after a confirmed send.
                            it.copy(
                                isMessageSent = true,
                                isSending = false,
                                navigateBack = true,
                                messageText = "",
                            )
                        }
                    } else {
                        // Failure re-enables sending and shows the error text; text stays so the
                        // user can retry.
                        _state.update { it.copy(isSending = false, isMessageSent = false) }
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Network or parsing errors show the error text, as a failed reply does.
                _state.update { it.copy(isSending = false, isMessageSent = false) }
            }
        }
    }

    protected open suspend fun performSendMessage(
        token: String,
        message: String,
    ): Response<ResponseData> = apiService.sendMessage("Bearer $token", MessageBody(message))

    /**
     * Points the client at the stored server URL and runs [action] with the stored token; throws
     * when no token is stored.
     */
    protected open suspend fun withServerToken(action: suspend (String) -> Unit) {
        // Base URL is updated before the token is read, so the request goes to the currently
        // stored server.
        sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
        action(sharedPref.getToken() ?: throw IllegalStateException("No token stored"))
    }
}
