@file:JvmName("NotificationSummaryKt")

package com.brinenia.app

const val SUMMARY_ID = 7101

const val ALERT_GROUP = "brinenia.awaiting_ack"

const val SOUND_WINDOW_MS = 30_000L

/**
 * True on first sound, backward clock, 30 s elapsed, or higher severity.
 */
fun mayPlaySound(
    now: Long,
    last: Long,
    level: Int,
    lastLevel: Int
) = last == 0L || now < last ||
    now - last >= SOUND_WINDOW_MS || level < lastLevel
