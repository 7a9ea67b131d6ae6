package com.brinenia.app

/**
 * Constructed only by parseRelease, so every field has already passed its checks.
 */
data class UpdateRelease(
    val version: String,
    val code: Long,
    val url: String,
    val sha: String,
    val size: Long
)
