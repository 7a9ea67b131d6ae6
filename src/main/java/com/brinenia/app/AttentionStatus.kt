/*
 * Immutable snapshot of attention activity flags, counts and message; the defaults describe idle.
 */
package com.brinenia.app

internal data class AttentionStatus(
    val running: Boolean = false,
    val playing: Boolean = false,
    val vibrating: Boolean = false,
    val count: Int = 0,
    val pending: Int = 0,
    val message: String = "",
)
