/*
 * A reply envelope carrying a Gig payload, a message and a success flag.
 */
package ru.ixdaza.mdm.data.model

data class TokenRefreshDto(
    val data: Gig,
    val message: String,
    val success: Boolean
)
