/*
 * Shows one opened alert and runs the actions taken on it. AlertDetails lays out the header
 * through AlertDetailsContent and one timeline item per entry. It also opens a reassign dialog
 * whose rows call action with "assign" and the chosen user's id. brineniaScreenAct does the work:
 * ACK and snooze are queued and flushed through PendingActions, while other actions go to the
 * server and are applied locally. The shared busy, error, refresh and snackbar state report the
 * result.
 */
package com.brinenia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The opened alert: its header, its timeline and, when asked, the users to reassign it to. */
@Composable
fun AlertDetails(detail: JSONObject, users: List<JSONObject>, busy: Boolean, action: (String, Int, String) -> Unit, openURL: (String) -> Unit) {
    // getJSONObject throws when detail has no alert, so callers must pass details that include
    // one. A missing timeline becomes an empty array.
    val alert = detail.getJSONObject("alert")
    val timeline = detail.optJSONArray("timeline") ?: JSONArray()
    // The snooze length starts at 15 minutes and is shared with AlertDetailsContent.
    val minutes = remember { mutableIntStateOf(15) }
    val assign = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(20.dp)) {
        item { AlertDetailsContent(alert, users, busy, action, minutes, assign, openURL) }
        items(timeline.length()) { AlertTimelineItem(timeline)(this, it) }
    }
    // Picking a user closes the dialog before calling action. The confirm button only cancels.
    if (assign.value) AlertDialog(
        { assign.value = false },
        confirmButton = { TextButton({ assign.value = false }) { Text("Отмена") } },
        title = { Text("Переназначить") },
        text = {
            Column {
                users.forEach { user ->
                    Row(Modifier.fillMaxWidth().clickable { assign.value = false; action("assign", 0, user.getString("id")) }.padding(vertical = 10.dp)) {
                        AlertTimelineName(user)(this)
                    }
                }
            }
        },
    )
}

/**
 * Runs an action on an alert: ACK and snooze through PendingActions, so they wait on the phone
 * without network; resolve and assign straight through the server. Busy while it runs.
 */
fun brineniaScreenAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    activity: MainActivity,
    accountId: String,
    api: Api,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
    error: MutableState<String>,
    alertId: String,
    action: String,
    minutes: Int,
    assignee: String,
) {
    // busy is set before the launch, so buttons disable at once rather than when the coroutine
    // first runs.
    busy.value = true
    scope.launch {
        try {
            val message = if (action == "ack" || action == "snooze") {
                PendingActions.enqueue(activity, accountId, alertId, action, minutes)
                PendingActions.flush(activity, accountId)
                // After the flush, the store tells what happened. If the alert is still in
                // pending_actions, it was kept on the phone. If action_error is set, that text is
                // shown. Otherwise the action went through.
                val data = api.store.data()
                when {
                    data.optJSONObject("pending_actions")?.has(alertId) == true -> "Сохранено на телефоне · отправим, когда сервер ответит"
                    data.optString("action_error").isNotEmpty() -> data.optString("action_error")
                    action == "ack" -> "ACK отправлен"
                    else -> "Отложено на $minutes мин"
                }
            } else {
                // The server's reply is handed to DeliveryProcessor.applyAction for this account.
                // Any action other than resolve is reported with the reassign message.
                DeliveryProcessor.applyAction(activity, accountId, api.action(alertId, action, minutes, assignee))
                if (action == "resolve") "Алерт закрыт" else "Алерт переназначен"
            }
            error.value = ""
            // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
            // coroutine and does not hold busy.
            scope.launch { snackbar.showSnackbar(message) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen stops the work instead of showing it
            // as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Действие не выполнено"
        } finally {
            // busy clears and refresh is bumped on success and on failure alike, so the screen's
            // effects keyed on refresh reload.
            busy.value = false
            refresh.intValue++
        }
    }
}
