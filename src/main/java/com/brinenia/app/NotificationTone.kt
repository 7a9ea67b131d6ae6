package com.brinenia.app

/**
 * Only id and title are required, and resource defaults to null.
 */
data class NotificationTone(
    val id: String,
    val title: String,
    val resource: String? = null
)
