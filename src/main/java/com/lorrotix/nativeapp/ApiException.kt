package com.lorrotix.nativeapp

import java.io.IOException

/** A non-2xx answer of the server; message is the server's "error" text or "http-<status>". */
class ApiException(val status: Int, message: String) : Exception(message)

/** Turns a failure into the text the user sees. */
fun humanError(throwable: Throwable): String = when (throwable) {
    // The server's own text where it gave one; "http-<status>" and the like mean it gave none.
    is ApiException -> throwable.message?.takeIf { it.isNotBlank() && !it.contains("http-") } ?: when (throwable.status) {
        401 -> "Сессия устарела, войдите снова"
        403 -> "Действие запрещено"
        404 -> "Не найдено на сервере"
        413 -> "Файл слишком большой"
        in 500..599 -> "Сервер временно недоступен"
        else -> "Ошибка сервера (${throwable.status})"
    }
    is IOException -> "Нет соединения с сервером"
    else -> throwable.message?.takeIf { it.isNotBlank() } ?: "Что-то пошло не так"
}
