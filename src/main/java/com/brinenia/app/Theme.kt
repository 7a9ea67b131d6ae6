package com.brinenia.app

import androidx.compose.ui.graphics.Color
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val navy = Color(0xFF14294A)
val canvas = Color(0xFFF3F5F8)
val ink = Color(0xFF18202B)
val muted = Color(0xFF6B7785)
val line = Color(0xFFDDE3EA)

private val localTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** An ISO-8601 instant in local time; blank or bad input shows as given. */
fun fmt(iso: String): String = runCatching { localTime.withZone(ZoneId.systemDefault()).format(Instant.parse(iso)) }.getOrDefault(iso)

/** Time since an ISO-8601 instant, such as "5 мин назад"; blank or bad input shows as given. */
fun relative(iso: String): String {
    val since = runCatching { Duration.between(Instant.parse(iso), Instant.now()) }.getOrNull() ?: return iso
    return when {
        since.toMinutes() < 1 -> "только что"
        since.toHours() < 1 -> "${since.toMinutes()} мин назад"
        since.toDays() < 1 -> "${since.toHours()} ч назад"
        else -> "${since.toDays()} дн назад"
    }
}
