/*
 * A required has_pending flag plus a session that may be null.
 */
package ru.ixdaza.mdm.data.model

data class RemoteControlData(
    val has_pending: Boolean,
    val session: RemoteSession?
)
