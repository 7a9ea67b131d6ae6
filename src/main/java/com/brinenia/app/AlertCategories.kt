/*
 * Pairs alert filter keys with display labels and tests whether a JSON alert matches a key.
 */
package com.brinenia.app

import org.json.JSONObject

val alertCategories = listOf("all" to "Все", "unacked" to "Без ACK", "snoozed" to "Отложенные", "mine" to "Мои")

fun alertInCategory(alert: JSONObject, category: String, userId: String) = when (category) {
    "unacked" -> alert.optString("state") == "firing"
    "snoozed" -> alert.optString("state") == "snoozed"
    "mine" -> userId.isNotEmpty() && (alert.optString("assignee_id") == userId || alert.optJSONArray("recipients")?.let { r -> (0 until r.length()).any { r.optString(it) == userId } } == true)
    "all" -> true
    else -> false
}
