/*
 * Holds a device UUID and a token with lastsee_at and expires_at values, all non-null strings.
 */
package ru.ixdaza.mdm.data.model

data class Gig (
    val device_uuid: String,
    val token: String,
    val lastsee_at: String,
    val expires_at: String,
)
