package ru.ixdaza.mdm.data

import ru.ixdaza.mdm.data.model.UpdateData

/**
 * DTO-класс для ответа сервера при запросе на обновление приложения.
 *
 * @param data Список данных об обновлениях (может быть null)
 * @param message Сообщение с сервера
 * @param success Успешность запроса
 */
data class AppUpdateDto(
    val data: List<UpdateData>? = null,
    val message: String,
    val success: Boolean
)
