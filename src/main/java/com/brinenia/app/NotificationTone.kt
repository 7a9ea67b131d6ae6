package com.brinenia.app

/**
 * Only id and title are required, and resource defaults to null.
 */
data class NotificationTone(
    val id: String,
    val title: String,
    val resource: String? = null
) {
    companion object {
        /** The tones to pick from: the system sound first, then the app's own (res/raw). */
        val entries = listOf(
            NotificationTone("system", "Системный звук"),
            NotificationTone("team", "Команда тревоги", "tone_team"),
            NotificationTone("das_boot", "Das Boot", "tone_das_boot"),
        )
    }
}
