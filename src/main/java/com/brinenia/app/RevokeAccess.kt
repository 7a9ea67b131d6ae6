/*
 * Sends a DELETE for the stored device_id and logs out only if the request does not throw. On an
 * exception, its message or a fallback text goes to testError. The confirm flag is cleared in both
 * cases.
 */
package com.brinenia.app

import androidx.compose.runtime.MutableState

internal class RevokeAccess(private val activity: MainActivity, private val accountId: String, private val store: Store, private val logout: () -> Unit, private val testError: MutableState<String>, private val confirm: MutableState<Boolean>) {
    suspend operator fun invoke() {
        try {
            Api(activity, accountId).request("/devices/${store.string("device_id")}", method = "DELETE")
            logout()
        } catch (e: Exception) {
            testError.value = e.message ?: "Не удалось отозвать доступ"
        }
        confirm.value = false
    }
}
