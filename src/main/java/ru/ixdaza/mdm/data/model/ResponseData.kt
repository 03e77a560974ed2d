/*
 * Generic reply wrapper; data defaults to null and may hold any type.
 */
package ru.ixdaza.mdm.data.model

data class ResponseData(
    val data: Any? = null,
    val message: String,
    val success: Boolean
)
