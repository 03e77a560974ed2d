/*
 * Data model wrapping one message string; equality compares that string.
 */
package ru.ixdaza.mdm.data.model

data class MessageBody(
    val message: String
)
