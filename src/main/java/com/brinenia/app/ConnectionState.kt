package com.brinenia.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The delivery status of each account, as its list row and top bar show it. */
object ConnectionState {
    private val state = MutableStateFlow(emptyMap<String, String>())
    val statuses: StateFlow<Map<String, String>> = state

    fun set(accountId: String, text: String) = state.update { it + (accountId to text) }
}
