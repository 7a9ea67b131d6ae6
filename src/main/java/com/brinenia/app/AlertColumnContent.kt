/*
 * Draws the body of one alert-rule card from a rule JSONObject: title, filter summary, reminder
 * policy, recipients, an optional backup escalation line and optional quiet hours. Every field
 * except match is read with opt-getters, so absent keys fall back to defaults instead of throwing.
 * Recipient and backup ids are turned into text by names with the current users list, and reading
 * users.value here makes the card recompose when that list changes.
 */
package com.brinenia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card content for an alert rule: filters, reminders, recipients, backups and quiet hours.
internal class AlertColumnContent(
    private val rule: JSONObject,
    private val users: MutableState<List<JSONObject>>
) {
    @Composable operator fun invoke(
        cardScope: ColumnScope
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                rule.optString("name"),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(10.dp))
            // getJSONObject throws JSONException when "match" is missing, so every rule must
            // carry it.
            val match = rule.getJSONObject("match")
            // Empty filter parts are dropped before joining. For example, severity "critical", no
            // service and environment "prod" give "critical · prod". When all three are empty, the
            // fallback label below is shown.
            val summary = listOf(
                match.optString("severity"),
                match.optString("service"),
                match.optString("environment")
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(
                summary.ifEmpty { "Все события" },
                color = muted,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(14.dp))
            // An empty reminder_mode falls back to the boolean remind: true maps to "repeat",
            // while false or absent maps to "severity".
            val mode = rule.optString("reminder_mode")
                .ifEmpty { if (rule.optBoolean("remind")) "repeat" else "severity" }
            // Any mode other than "off" and "repeat", including "severity", gets the Critical-only
            // text. The interval defaults to 180 s and is integer-divided, so 180 shows 3 min and
            // 90 shows 1.
            val reminderText = when (mode) {
                "off" -> "Повторы до ACK выключены"
                "repeat" -> "Повтор до ACK каждые ${
                    rule.optInt("reminder_interval_seconds", 180) / 60
                } мин"

                else -> "Critical: повтор до ACK каждые ${
                    rule.optInt("reminder_interval_seconds", 180) / 60
                } мин"
            }
            Text(reminderText, color = ink, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "Получатели: " + names(
                    rule.optJSONArray("recipient_ids"), users.value
                ), fontSize = 12.sp
            )
            // A missing backup_ids array counts as length 0, so this line appears only with at
            // least one backup id.
            if ((rule.optJSONArray("backup_ids")?.length() ?: 0) > 0) {
                // ack_timeout_seconds reads as 0 when absent.
                Text(
                    "Без ACK через ${
                        rule.optInt("ack_timeout_seconds")
                    } с → " + names(rule.optJSONArray("backup_ids"), users.value),
                    modifier = Modifier.padding(top = 6.dp),
                    color = muted,
                    fontSize = 11.sp
                )
            }
            // Quiet hours are gated on quiet_start alone.
            if (rule.optString("quiet_start").isNotEmpty()) {
                Text(
                    "Тихие часы: ${rule.optString("quiet_start")}–${rule.optString("quiet_end")}\nCritical доставляется сразу",
                    modifier = Modifier.padding(top = 8.dp),
                    color = muted,
                    fontSize = 10.sp
                )
            }
        }
    }
}
