/*
 * Runs updateDiagnostics for the account and reports the result through testError: a success text,
 * or the exception's message with a generic fallback when it has none.
 */
package com.brinenia.app

import androidx.compose.runtime.MutableState

internal class SendDiagnostics(private val activity: MainActivity, private val accountId: String, private val testError: MutableState<String>) {
    suspend operator fun invoke() {
        try {
            updateDiagnostics(activity, accountId)
            testError.value = "Диагностика отправлена на сервер"
        } catch (e: Exception) {
            testError.value = e.message ?: "Ошибка"
        }
    }
}
