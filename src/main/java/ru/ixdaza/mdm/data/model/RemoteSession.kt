/*
 * Describes one session; status and expires_at stay unparsed strings.
 */
package ru.ixdaza.mdm.data.model

data class RemoteSession(
    val id: String,
    val status: String,
    val user_id: Int,
    val expires_at: String
)
