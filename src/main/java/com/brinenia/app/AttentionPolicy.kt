/*
 * Picks the alerts that currently need a reminder from a JSON snapshot of accounts and alerts, and
 * counts queued pending actions. Both functions consider only enabled accounts that have a token.
 * An alert qualifies when it is firing or its snooze has run out, it has a positive reminder
 * interval, no pending action suppresses it, and the account's user is among its recipients.
 */
package com.brinenia.app

import java.time.Instant
import org.json.JSONObject

internal fun attentionTargets(
    root: JSONObject,
    now: Long = System.currentTimeMillis(),
    includePaused: Boolean = false,
): List<AttentionTarget> {
    // A missing attention_enabled counts as on. A missing accounts object yields no targets.
    if (!root.optBoolean("attention_enabled", true)) return emptyList()
    val accounts = root.optJSONObject("accounts") ?: return emptyList()
    val output = mutableListOf<AttentionTarget>()
    for (accountId in accounts.keys()) {
        val account = accounts.getJSONObject(accountId)
        if (!account.optBoolean("enabled") || account.optString("token").isEmpty()) continue
        // Roster keys are alert ids. attention_roster wins over notification_roster, and roster
        // ids with no matching alert are skipped.
        val roster = account.optJSONObject("attention_roster") ?: account.optJSONObject("notification_roster") ?: continue
        val alerts = account.optJSONObject("alerts") ?: continue
        for (alertId in roster.keys()) {
            val alert = alerts.optJSONObject(alertId) ?: continue
            val state = alert.optString("state")
            // A snooze is due once snooze_until is at or before now, so a snooze until exactly now
            // is due. A missing or unparsable time leaves it not due.
            val snoozeDue = state == "snoozed" && runCatching {
                Instant.parse(alert.getString("snooze_until")).toEpochMilli() <= now
            }.getOrDefault(false)
            // With includePaused, snoozed alerts pass whether or not their snooze has run out.
            val overdue = state == "firing" || snoozeDue || (includePaused && state == "snoozed")
            if (!overdue || alert.optInt("reminder_interval_seconds") <= 0) continue
            val pending = account.optJSONObject("pending_actions")?.optJSONObject(alertId)
            // A pending ack always hides the alert. Any other pending action hides it only while
            // its until is later than now, and includePaused ignores that wait.
            if (pending != null && (
                    pending.optString("action") == "ack" || (!includePaused && pending.optLong("until") > now)
                )
            ) {
                continue
            }
            val recipients = alert.optJSONArray("recipients")
            // A missing recipients array means every user. A present array that lacks the
            // account's user_id excludes the alert, even when the array is empty.
            if (recipients != null && (0 until recipients.length()).none {
                    recipients.optString(it) == account.optString("user_id")
                }
            ) {
                continue
            }
            output += AttentionTarget(
                accountId = accountId,
                alertId = alertId,
                title = alert.optString("title"),
                company = account.optString("alias").ifEmpty { account.optString("server") },
                channel = alert.optString("notification_severity").ifEmpty { alert.optString("severity") },
            )
        }
    }
    // Critical targets come first, then warning, then all other channels. Ties break by account id
    // and then alert id, which gives a fixed order.
    return output.sortedWith(
        compareBy<AttentionTarget> {
            when (it.channel) {
                "critical" -> 0
                "warning" -> 1
                else -> 2
            }
        }.thenBy { it.accountId }.thenBy { it.alertId },
    )
}

/**
 * attention_enabled is not checked here, so pending actions are counted even while attention is
 * off.
 */
internal fun pendingActionCount(root: JSONObject): Int {
    val accounts = root.optJSONObject("accounts") ?: return 0
    return accounts.keys().asSequence().sumOf { accountId ->
        val account = accounts.getJSONObject(accountId)
        if (account.optBoolean("enabled") && account.optString("token").isNotEmpty()) {
            account.optJSONObject("pending_actions")?.length() ?: 0
        } else {
            0
        }
    }
}
