package com.brinenia.app

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant

// BrineNia links. Every inbound link passes through parseAppLink; anything that
// does not match one of the known shapes is dropped.
//
// Two link forms:
//   * brinenia://pair|alert|updates - the app's own scheme, parameters in the
//     query.
//   * https://<host>/connect and https://<host>/open - web-hosted shapes,
//     parameters in the fragment.

// Strict parser for inbound links. Unknown or malformed shapes return null.
fun parseAppLink(raw: String, allowLocal: Boolean = false): AppLink? = runCatching {
    // Reject over-long input, control characters, userinfo, and a port on the
    // custom scheme before interpreting any part of the URI.
    require(raw.length <= 4096 && raw.none { it.isISOControl() })
    val uri = URI(raw)
    require(uri.rawUserInfo == null && !(uri.scheme == "brinenia" && uri.port != -1))
    val custom = uri.scheme == "brinenia"
    val params = params(if (custom) uri.rawQuery else uri.rawFragment)
    if (custom) {
        require(uri.rawFragment == null)
    } else {
        // Web links must be HTTPS and carry their parameters in the fragment only.
        require(uri.rawQuery == null && uri.scheme == "https")
    }
    val server = if (custom) params["server"] else "${uri.scheme}://${uri.rawAuthority}"
    when (if (custom) uri.host else when (uri.path) {
        "/connect" -> "pair"
        "/open" -> "alert"
        else -> ""
    }) {
        "pair" -> {
            if (custom) require(uri.path.isNullOrEmpty() || uri.path == "/")
            val code = params["code"].orEmpty()
            require(code.matches(Regex("pair_[a-f0-9]{36}")))
            // An optional expiry must still be in the future.
            params["expires"]?.let { require(Instant.parse(it).isAfter(Instant.now())) }
            AppLink.Pair(canonicalServer(server.orEmpty(), allowLocal) ?: error("server"), code)
        }
        "alert" -> {
            val alert = if (custom) uri.path.removePrefix("/") else params["alert"].orEmpty()
            require(alert.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            val workspace = params["workspace"].orEmpty()
            require(workspace.isEmpty() || workspace.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            AppLink.Alert(canonicalServer(server.orEmpty(), allowLocal) ?: error("server"), alert, workspace)
        }
        "updates" -> {
            require(custom && uri.path.isNullOrEmpty() && params.isEmpty())
            AppLink.Update
        }
        else -> null
    }
}.getOrNull()

// Splits a raw query or fragment into decoded name/value pairs; a repeated
// name makes the whole link invalid.
private fun params(raw: String?): Map<String, String> {
    val out = (raw ?: "").split('&').filter { it.isNotEmpty() }.map {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
    require(out.map { it.first }.distinct().size == out.size)
    return out.toMap()
}

// Builds the link to an alert in a workspace.
fun alertLink(server: String, id: String, workspace: String): String =
    server + "/open#alert=" + URLEncoder.encode(id, "UTF-8") +
        "&workspace=" + URLEncoder.encode(workspace, "UTF-8")
