/*
 * Deep-link targets: an update prompt, pairing with a server, or a specific alert.
 */
package com.brinenia.app

sealed class AppLink {
    data object Update : AppLink()

    data class Pair(val server: String, val code: String) : AppLink()

    data class Alert(val server: String, val id: String, val workspace: String) : AppLink()
}
