/*
 * Flattens an alert JSON object into an inbox row of display strings plus a per-user mine flag,
 * then filters rows by category using only state and mine.
 */
package com.brinenia.app

import org.json.JSONObject

data class InboxRow(
    val id: String,
    val title: String,
    val severity: String,
    val state: String,
    val environment: String,
    val subtitle: String,
    val searchText: String,
    val since: String,
    val until: String,     // empty unless snoozed
    val ackedName: String,
    val mine: Boolean,
) {
    /** Unknown categories match nothing. */
    fun inCategory(category: String): Boolean = when (category) {
        "unacked" -> state == "firing"
        "mine" -> mine
        "snoozed" -> state == "snoozed"
        "all" -> true
        else -> false
    }

    companion object {
        /**
         * Only id is required, because getString throws when it is missing, while the other fields
         * fall back to optString defaults. The subtitle reads like "api · probe · ×3", and until
         * stays empty when snooze_until is JSON null.
         */
        fun from(alert: JSONObject, userId: String) = InboxRow(
            id = alert.getString("id"),
            title = alert.optString("title"),
            severity = alert.optString("severity"),
            state = alert.optString("state"),
            environment = alert.optString("environment"),
            subtitle = "${alert.optString("service")} · ${alert.optString("source_name")} · ×${alert.optInt("count")}",
            searchText = "${alert.optString("title")} ${alert.optString("service")}",
            since = relative(alert.optString("starts_at")),
            until = if (alert.isNull("snooze_until")) "" else fmt(alert.optString("snooze_until")),
            ackedName = alert.optString("acked_name"),
            mine = alertInCategory(alert, "mine", userId),
        )
    }
}
