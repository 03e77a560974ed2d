/*
 * A generic reply envelope holding a success flag, a message and an optional payload of type T.
 */
package ru.ixdaza.mdm.data

data class ResponseData<T>(
    val data: T? = null,
    val message: String,
    val success: Boolean
)
