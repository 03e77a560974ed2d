/*
 * A reply envelope whose payload is an optional ResponseUpdatable, with a message and a success
 * flag.
 */
package ru.ixdaza.mdm.data.model

data class ResponseUpdate(
    val data: ResponseUpdatable? = null,
    val message: String,
    val success: Boolean
)
