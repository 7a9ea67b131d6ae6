/*
 * Shows the held JSON user's name field as a single Text inside a row; the row scope goes unused.
 */
package com.brinenia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

class AlertTimelineName(private val user: JSONObject) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(user.optString("name"))
    }
}
