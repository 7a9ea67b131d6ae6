/*
 * Checks parseAppLink against each link shape the app accepts: custom-scheme pair, alert and
 * update links, and https links that carry their values in the fragment. It also checks that
 * alertLink builds a link parseAppLink reads back, and that a set of malformed or unsafe links is
 * refused. Each case compares the parsed AppLink with an expected value or with null.
 */
package com.brinenia.app

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinksTest {
    /**
     * A code of the expected shape: the 48-character repeat is cut to 36 characters after the
     * "pair_" prefix, so 41 characters in all.
     */
    private val code = "pair_" + "0123456789abcdef".repeat(3).take(36)

    @Test fun eachShapeIsAccepted() {
        assertEquals(AppLink.Pair("https://alerts.example:8443", code), parseAppLink("brinenia://pair?server=https%3A%2F%2Falerts.example%3A8443&code=$code"))
        // The expiry is set one minute ahead at run time, so it is still in the future when the
        // link is parsed.
        assertEquals(AppLink.Pair("https://alerts.example", code), parseAppLink("https://alerts.example/connect#code=$code&expires=${Instant.now().plusSeconds(60)}"))
        assertEquals(AppLink.Alert("https://alerts.example", "alt_1", "ws-2"), parseAppLink("brinenia://alert/alt_1?server=https%3A%2F%2Falerts.example&workspace=ws-2"))
        // When the fragment has no workspace value, the expected Alert carries an empty workspace.
        assertEquals(AppLink.Alert("https://alerts.example", "alt_1", ""), parseAppLink("https://alerts.example/open#alert=alt_1"))
        assertEquals(AppLink.Update, parseAppLink("brinenia://updates"))
    }

    @Test fun alertLinkBuildsTheWebShapeTheParserReads() {
        assertEquals(AppLink.Alert("https://alerts.example", "alt_1", "ws"), parseAppLink(alertLink("https://alerts.example", "alt_1", "ws")))
    }

    @Test fun eachRejectionItChecks() {
        assertNull("repeated name", parseAppLink("brinenia://pair?server=https%3A%2F%2Fa.example&code=$code&code=$code"))
        assertNull("expired code", parseAppLink("https://alerts.example/connect#code=$code&expires=${Instant.now().minusSeconds(1)}"))
        // A plain http server is refused by default; the next assertion shows the same link
        // accepted once allowLocal is passed.
        assertNull("http without allowLocal", parseAppLink("brinenia://pair?server=http%3A%2F%2Flocalhost%3A8080&code=$code"))
        assertEquals(AppLink.Pair("http://localhost:8080", code), parseAppLink("brinenia://pair?server=http%3A%2F%2Flocalhost%3A8080&code=$code", allowLocal = true))
        assertNull("userinfo", parseAppLink("https://user@alerts.example/connect#code=$code"))
        assertNull("bad alert id", parseAppLink("https://alerts.example/open#alert=a%2Fb"))
        assertNull("query on a web link", parseAppLink("https://alerts.example/connect?code=$code"))
    }
}
