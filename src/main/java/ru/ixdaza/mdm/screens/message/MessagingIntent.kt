/*
 * Closed set of user actions: replacing the typed message text, or asking to send it.
 */
package ru.ixdaza.mdm.screens.message

sealed class MessagingIntent {
    data class EnterMessage(val text: String) : MessagingIntent()

    object SendMessage : MessagingIntent()
}
