/*
 * Renders the header of an alert's detail list from one alert JSONObject: state, title,
 * description, a label/value summary, reminder status, action buttons, https links and a
 * collapsible raw-data section. Every button reports through the action callback as a verb, a
 * minute count and an empty string, or through openURL. The caller owns the minutes and assign
 * state. Snooze reads minutes when clicked, so the chip selected last is the one sent. Reassigning
 * only sets assign to true and leaves the follow-up to the caller.
 */
package com.brinenia.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Header item of the alert details list: summary, actions, links and raw data.
@Composable
internal fun LazyItemScope.AlertDetailsContent(
    alert: JSONObject,
    users: List<JSONObject>,
    busy: Boolean,
    action: (String, Int, String) -> Unit,
    minutes: MutableIntState,
    assign: MutableState<Boolean>,
    openURL: (String) -> Unit
) {
    StatusPill(alert.optString("state"))
    Spacer(Modifier.height(16.dp))
    Text(alert.optString("title"), fontSize = 25.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
    Spacer(Modifier.height(14.dp))
    Text(alert.optString("description"), color = muted, fontSize = 13.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(22.dp))

    val startsAt = alert.optString("starts_at")
    val lastSeen = alert.optString("last_seen")
    // Matches by comparing string ids. When no user matches, or users is empty, assignee is null
    // and the placeholder name below is shown.
    val assignee = users.firstOrNull { it.optString("id") == alert.optString("assignee_id") }
    val assigneeName = assignee?.optString("name") ?: "Не назначен"
    // Each pair becomes one row, with the label on the left and the value on the right capped at
    // 210dp. A missing count shows as 0 because optInt defaults to 0.
    listOf(
        "Сервис" to alert.optString("service"),
        "Окружение" to alert.optString("environment"),
        "Первый сигнал" to fmt(startsAt),
        "Последний сигнал" to fmt(lastSeen),
        "Повторы" to alert.optInt("count").toString(),
        "Ответственный" to assigneeName
    ).forEach { (label, value) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), Arrangement.SpaceBetween, Alignment.Top) {
            Text(label, color = muted, fontSize = 11.sp)
            Text(value, Modifier.widthIn(max = 210.dp), fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(17.dp))

    // The reminder line appears only for a positive interval, so a missing key (optInt gives 0)
    // hides it.
    if (alert.optInt("reminder_interval_seconds") > 0) {
        // Integer division, so 900 seconds gives 15 and 90 seconds gives 1.
        val interval = alert.optInt("reminder_interval_seconds") / 60
        // Snoozed alerts show snooze_until and firing alerts show next_reminder_at. Any other
        // state shows the stopped text.
        val next = when (alert.optString("state")) {
            "snoozed" -> "пауза до ${fmt(alert.optString("snooze_until"))}"
            "firing" -> "следующая попытка ${fmt(alert.optString("next_reminder_at"))}"
            else -> "остановлен"
        }
        Text("Повтор до ACK: каждые $interval мин · $next", color = muted, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))
    }

    // Resolved alerts get no actions at all, so the duration chips and reassignment are hidden as
    // well.
    if (alert.optString("state") != "resolved") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // ACK is disabled while busy and also once the state is already acknowledged. Resolve
            // stays available.
            Button(
                { action("ack", 0, "") },
                modifier = Modifier.weight(1f),
                enabled = !busy && alert.optString("state") != "acknowledged",
                shape = RoundedCornerShape(8.dp)
            ) { Text("ACK") }
            OutlinedButton(
                { action("resolve", 0, "") },
                modifier = Modifier.weight(1f),
                enabled = !busy,
                shape = RoundedCornerShape(8.dp)
            ) { Text("Resolve") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Selecting a chip writes the caller-owned minutes state. A value outside this list
            // leaves no chip selected but is still what Snooze sends.
            listOf(5, 15, 30, 60).forEach { value ->
                FilterChip(minutes.intValue == value, { minutes.intValue = value }, { Text("$value мин") })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton({ action("snooze", minutes.intValue, "") }, modifier = Modifier.weight(1f), enabled = !busy) { Text("Snooze") }
            OutlinedButton({ assign.value = true }, modifier = Modifier.weight(1f), enabled = !busy) { Text("Переназначить") }
        }
    }

    // A missing links object becomes an empty one, so the loop below simply draws nothing.
    val links = alert.optJSONObject("links") ?: JSONObject()
    links.keys().asSequence().forEach { key ->
        val url = links.optString(key)
        if (url.startsWith("https://")) TextButton({ openURL(url) }) { Text(key) }
    }
    Spacer(Modifier.height(12.dp))
    // Starts collapsed and is remembered for as long as this item stays in composition.
    var expanded by remember { mutableStateOf(false) }
    TextButton({ expanded = !expanded }) { Text(if (expanded) "Скрыть" else "Подробнее") }
    // Labels are pretty-printed with an indent of 2. If there are no labels, only the fingerprint
    // and a trailing newline are shown.
    if (expanded) Text(alert.optString("fingerprint") + "\n" + alert.optJSONObject("labels")?.toString(2).orEmpty(), color = muted, fontSize = 11.sp)
    HorizontalDivider(Modifier.padding(vertical = 18.dp), color = line)
    Text("История доставки", fontSize = 18.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(20.dp))
}
