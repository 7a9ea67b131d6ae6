/*
 * Renders one row of a lazy alert list. It takes the JSONObject at the given index, wraps open and
 * acknowledge handling in action objects, and hands both to AlertCard with the current busy flag.
 */
package com.brinenia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AlertItemContent(
    private val items: List<*>,
    private val setOpened: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
    private val accountId: String,
    private val api: Api,
    private val busy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
    private val error: MutableState<String>
) {
    @Composable operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Every element of items must be a JSONObject, or this cast throws.
        val alert = items[index] as JSONObject
        val onOpen = remember(setOpened, alert) { AlertOpenAction(setOpened, alert) }
        // Only these keys rebuild the action. busy, snackbar, refresh and error are captured once,
        // as the holders passed at that time.
        val onAck = remember(coroutineScope, activity, accountId, api, alert) {
            AlertAckAction(
                alert,
                coroutineScope,
                busy,
                activity,
                accountId,
                api,
                snackbar,
                refresh,
                error
            )
        }
        AlertCard(
            alert,
            busy.value,
            onOpen,
            onAck
        )
    }
}
