/*
 * Immutable screen snapshot; isMessageSent is null when there is no send result, true on success,
 * false on failure.
 */
package ru.ixdaza.mdm.screens.message

data class MessagingState(
    val messageText: String = "",
    val isMessageSent: Boolean? = null,
    val isSending: Boolean = false,
    val navigateBack: Boolean = false,
)
