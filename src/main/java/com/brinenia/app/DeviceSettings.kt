/*
 * Draws one company's settings page as a scroll of cards. The first is the device card built by
 * DeviceSettingsCardContent, with the live connection status under it, followed by the alarm and
 * tone settings. Below them are buttons for diagnostics and for revoking access. Both run in the
 * screen's coroutine scope and are handed the shared message state, which is shown at the bottom.
 * Revoking first asks through a dialog whose confirm button runs RevokeAccess with the removed
 * callback.
 */
package com.brinenia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The settings page: this phone's delivery, the alarm, the tones, diagnostics and revoking access. */
@Composable
fun DeviceSettings(activity: MainActivity, accountId: String, permissions: () -> Unit, removed: () -> Unit) {
    // The store and the states below are keyed by accountId, so switching companies starts again
    // from that company's stored values.
    val store = remember(accountId) { Store(activity, accountId) }
    // Read once from the store and handed to the device card as a MutableState.
    val enabled = remember(accountId) { mutableStateOf(store.boolean("enabled")) }
    val message = remember(accountId) { mutableStateOf("") }
    val confirm = remember(accountId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Empty until the delivery code reports a status for this account, in which case no status
    // line is drawn.
    val status = ConnectionState.statuses.collectAsState().value[accountId].orEmpty()
    // The card content is rebuilt only when store, permissions or accountId changes. activity and
    // enabled are captured at that build.
    val device = remember(store, permissions, accountId) { DeviceSettingsCardContent(store, permissions, activity, accountId, enabled) }
    val colors = CardDefaults.cardColors(containerColor = Color.White)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(10.dp), colors) {
            with(device) { Content() }
            if (status.isNotEmpty()) Text(status, Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp), color = ink, fontSize = 12.sp)
        }
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(10.dp), colors) { Column(Modifier.padding(18.dp)) { AttentionSettings(activity) } }
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(10.dp), colors) { Column(Modifier.padding(18.dp)) { NotificationSoundSettings(activity) } }
        // SendDiagnostics is constructed and invoked at once inside the launch, with message as
        // the place for its outcome.
        OutlinedButton({ scope.launch { SendDiagnostics(activity, accountId, message)() } }, Modifier.fillMaxWidth()) { Text("Отправить диагностику") }
        OutlinedButton({ confirm.value = true }, Modifier.fillMaxWidth()) { Text("Отозвать доступ", color = MaterialTheme.colorScheme.error) }
        if (message.value.isNotEmpty()) Text(message.value, color = ink, fontSize = 12.sp)
    }
    if (confirm.value) AlertDialog(
        { confirm.value = false },
        confirmButton = { TextButton({ scope.launch { RevokeAccess(activity, accountId, store, removed, message, confirm)() } }) { Text("Отозвать") } },
        dismissButton = { TextButton({ confirm.value = false }) { Text("Отмена") } },
        title = { Text("Отозвать доступ?") },
        text = { Text("${store.label()} перестанет присылать алерты на этот телефон, а компания исчезнет из списка.") },
    )
}
