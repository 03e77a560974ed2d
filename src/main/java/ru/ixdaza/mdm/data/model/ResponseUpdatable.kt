/*
 * An update payload with optional actions, permissions and settings, plus three string fields.
 */
package ru.ixdaza.mdm.data.model

data class ResponseUpdatable(
    val actions: List<ActionsData>?,
    val permissions: List<Permissions>?,
    val settings: List<MDMSettings>?,
    val updated_at: String,
    val updated_in: String,
    val uuid: String
)
