package ru.ixdaza.mdm.data.model

/**
 * data defaults to null and may be absent, so callers must handle null as well as an empty list.
 */
data class AppUpdateDto(
    val data: List<UpdateData>? = null,  // Список обновлений (опционально)
    val message: String,                 // Сообщение
    val success: Boolean
)
