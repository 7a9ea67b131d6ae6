/*
 * Builds the inbox's alert card in two ways. A LazyItemScope overload hands a one-element list to
 * AlertItemContent and invokes the returned item at index 0. A plain composable draws the card
 * from InboxRow's derived fields. AlertOpenAction and AlertAckAction are () -> Unit objects that
 * capture the alert and the screen's state, matching the card's onOpen and onAck parameters. The
 * ACK one goes through brineniaScreenAct, the same path as the details screen.
 */
package com.brinenia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** The inbox's list item: renders through AlertItemContent, which builds the card's actions. */
@Composable
fun LazyItemScope.AlertCard(
    alert: JSONObject,
    setOpened: (String) -> Unit,
    scope: CoroutineScope,
    activity: MainActivity,
    accountId: String,
    api: Api,
    busy: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
    error: MutableState<String>,
) = AlertItemContent(listOf(alert), setOpened, scope, activity, accountId, api, busy, snackbar, refresh, error)(this, 0)

/** The inbox card: the fields InboxRow derives, opens the alert on a tap, ACK while it fires. */
@Composable
fun AlertCard(alert: JSONObject, busy: Boolean, onOpen: () -> Unit, onAck: () -> Unit) {
    // All text on the card comes from this derived row, not from the raw JSON.
    val row = InboxRow.from(alert, "")
    // Only critical and warning get their own colours. Any other severity, including an empty one,
    // falls back to blue.
    val severity = when (row.severity) {
        "critical" -> Color(0xFFC0392B)
        "warning" -> Color(0xFFB7791F)
        else -> Color(0xFF2E6DB4)
    }
    // The whole card is one click target that opens the alert. The ACK button inside it takes its
    // own clicks.
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(row.severity.uppercase(), color = severity, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                if (row.environment.isNotEmpty()) Text(row.environment, color = muted, fontSize = 10.sp)
                // The weight makes the since text fill the remaining width, which pushes
                // StatusPill to the right edge.
                Text(row.since, Modifier.weight(1f), color = muted, fontSize = 10.sp)
                StatusPill(row.state)
            }
            Text(row.title, Modifier.padding(top = 6.dp), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(row.subtitle, Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The snooze and ACK lines appear only when InboxRow gave them non-empty values.
            if (row.until.isNotEmpty()) Text("Отложен до ${row.until}", Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp)
            if (row.ackedName.isNotEmpty()) Text("ACK: ${row.ackedName}", Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp)
            // ACK is offered only for firing alerts. It is disabled while busy is true.
            if (row.state == "firing") OutlinedButton(onAck, Modifier.padding(top = 8.dp), enabled = !busy) { Text("ACK") }
        }
    }
}

/** Opens the card's alert. */
class AlertOpenAction(private val setOpened: (String) -> Unit, private val alert: JSONObject) : () -> Unit {
    /**
     * getString throws if the alert has no id, so any alert reaching the card must carry one.
     */
    override fun invoke() = setOpened(alert.getString("id"))
}

/** ACK from the card, through the same path as the details' ACK. */
class AlertAckAction(
    private val alert: JSONObject,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val activity: MainActivity,
    private val accountId: String,
    private val api: Api,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * ACK passes zero minutes and no assignee. brineniaScreenAct queues it through PendingActions
     * and reports the outcome in the snackbar.
     */
    override fun invoke() =
        brineniaScreenAct(scope, busy, activity, accountId, api, snackbar, refresh, error, alert.getString("id"), "ack", 0, "")
}
