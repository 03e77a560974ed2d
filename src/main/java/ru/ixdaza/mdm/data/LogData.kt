/*
 * Records one logged event by numeric type and event ids, with optional metadata text and a
 * datetime string.
 */
package ru.ixdaza.mdm.data

data class LogData(
    val type_id: Int,
    val event_id: Int,
    val meta_data: String?,
    val datetime: String
)
