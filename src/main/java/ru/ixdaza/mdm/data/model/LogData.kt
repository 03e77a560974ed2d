/*
 * Immutable record of one logged event; datetime stays a plain string.
 */
package ru.ixdaza.mdm.data.model

data class LogData (
    val type_id: Int,
    val event_id: Int,
    val meta_data: String?,
    val datetime: String
)
