/*
 * Groups configuration values; debug_mode is the only field that cannot be null.
 */
package ru.ixdaza.mdm.data.model

data class Options(
    val timeoffset: String?,
    val locale: String?,
    val organization: Organization?,
    val debug_mode: Int,
    val websocket_app_id: String?,
    val websocket_app_key: String?
)
