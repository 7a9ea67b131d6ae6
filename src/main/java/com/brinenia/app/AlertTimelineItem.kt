/*
 * Renders one entry of a JSON timeline array as a Compose row inside a lazy list: a small rounded
 * dot, then a column of three text lines read from the event at the given index. The item holds
 * the array and is called with the list's item scope and an index, which it reads again on each
 * composition; the scope argument itself is not used.
 */
package com.brinenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray

class AlertTimelineItem(private val timeline: JSONArray) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // getJSONObject throws if i is outside the array or the element is not an object, so
        // callers must pass an index below the array's length.
        val event = timeline.getJSONObject(i)

        Row(modifier = Modifier.padding(bottom = 22.dp), verticalAlignment = Alignment.Top) {
            // The 5dp top padding on the dot lines it up with the first text line instead of the
            // row's top edge.
            Box(
                modifier = Modifier.padding(top = 5.dp).size(7.dp)
                    .background(Color(0xFFA5B6C9), RoundedCornerShape(5.dp))
            )
            Spacer(Modifier.width(15.dp))
            Column {
                // Display labels for timeline event kinds; unknown kinds fall back to the raw value
                val labels = mapOf(
                    "accepted" to "Событие принято",
                    "queued" to "В очереди доставки",
                    "dispatched" to "Отправлено устройству",
                    "received" to "Получено устройством",
                    "displayed" to "Уведомление показано",
                    "acted" to "Действие пользователя",
                    "resolved" to "Восстановление",
                    "deduplicated" to "Повтор объединён",
                    "escalated" to "Резервный получатель",
                    "reminder" to "Напоминание до ACK",
                    "reminder_policy_updated" to "Настройки повторов обновлены",
                    "snooze_expired" to "Snooze завершён",
                )
                // For example, kind "queued" shows its mapped label, while a kind not in the map
                // is shown as its raw string.
                Text(labels[event.optString("kind")] ?: event.optString("kind"), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text(
                    "${event.optString("actor")} · ${event.optString("detail")}",
                    color = muted,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // optLong gives 0 when revision is missing or not numeric, so such events show
                // "rev 0".
                Text(
                    "${fmt(event.optString("created_at"))} · rev ${event.optLong("revision")}",
                    color = muted,
                    fontSize = 9.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
        }
    }
}
