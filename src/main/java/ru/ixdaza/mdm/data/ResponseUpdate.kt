package ru.ixdaza.mdm.data

data class ResponseUpdate(
    val data: ResponseUpdatable? = null,
    val message: String,
    val success: Boolean
)
