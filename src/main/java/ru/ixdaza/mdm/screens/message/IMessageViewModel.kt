/*
 * Lets the screen observe message state as a StateFlow and drive it with intents or a direct send.
 */
package ru.ixdaza.mdm.screens.message

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for [MessageViewModel].
 */
interface IMessageViewModel {
    val state: StateFlow<MessagingState>

    fun processIntent(intent: MessagingIntent)

    fun sendMessage()
}
