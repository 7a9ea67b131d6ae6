/*
 * Names one alert that needs attention, with its title, account label and severity channel.
 */
package com.brinenia.app

internal data class AttentionTarget(
    val accountId: String,
    val alertId: String,
    val title: String,
    val company: String,
    val channel: String,
)
