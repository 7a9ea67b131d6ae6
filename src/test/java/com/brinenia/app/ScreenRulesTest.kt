/*
 * Tests the rules behind the alert screens without any UI. It covers category matching, how
 * PendingActions.flush reacts to each HTTP answer, dropping expired snoozes, and revision checks
 * in DeliveryProcessor.applyAction. An HTTPS MockWebServer stands in for the alert server. The
 * init block stores account "a" pointing at that server, with a token, delivery on, and two firing
 * alerts at revision 3. Each test queues its responses before it calls the code under test.
 */
package com.brinenia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brinenia.stub.StubTls
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Trust and HTTPS are set on the server before it starts listening, and the account's server
     * URL is taken from it afterwards.
     */
    private val server = MockWebServer().apply {
        StubTls.trustThisMachine()
        useHttps(StubTls.serverCertificates.sslSocketFactory(), false)
        start()
    }
    private val store = Store(context, "a")

    init {
        Accounts(context).update {
            getJSONObject("accounts").put("a", JSONObject().put("server", server.url("/").toString()).put("token", "t").put("enabled", true)
                .put("alerts", JSONObject().put("x", alert("x", 3)).put("y", alert("y", 3))))
        }
    }

    @After fun stop() = server.shutdown()

    private fun alert(id: String, revision: Long, state: String = "firing") = JSONObject().put("id", id).put("revision", revision).put("state", state)
    /**
     * Queues one response; with no body given, it sends an error object whose text is E plus the
     * status, for example {"error":"E404"} for 404.
     */
    private fun answer(status: Int, body: Any = JSONObject().put("error", "E$status")) = server.enqueue(MockResponse().setResponseCode(status).setBody(body.toString()))
    /**
     * A missing pending_actions object is treated as empty, so length() reads 0 before anything is
     * queued.
     */
    private fun pending() = store.data().optJSONObject("pending_actions") ?: JSONObject()
    /**
     * Queues one action for alert x in account "a" and flushes it, blocking until the flush
     * returns; the snooze length defaults to 15 minutes.
     */
    private fun flush(action: String = "ack", minutes: Int = 15) = runBlocking {
        PendingActions.enqueue(context, "a", "x", action, minutes)
        PendingActions.flush(context, "a")
    }

    @Test fun alertInCategoryRules() {
        val mine = JSONObject().put("state", "snoozed").put("recipients", JSONArray().put("u1"))
        // A snoozed alert whose recipients include u1 counts as mine and as snoozed for u1, and
        // any alert counts under "all", even with an empty user id.
        assertTrue(alertInCategory(mine, "mine", "u1") && alertInCategory(mine, "snoozed", "u1") && alertInCategory(mine, "all", ""))
        assertTrue(alertInCategory(JSONObject().put("assignee_id", "u1"), "mine", "u1"))
        // With an empty user id the alert is not mine, a snoozed alert is not unacked, and an
        // unknown category matches nothing.
        assertFalse(alertInCategory(mine, "mine", "") || alertInCategory(mine, "unacked", "u1") || alertInCategory(mine, "other", "u1"))
    }

    @Test fun flushAnswers() {
        answer(200, alert("x", 4, "acknowledged"))
        flush()
        // After a 200 the entry leaves the queue, and the alert in the response replaces the
        // stored one.
        assertEquals(0, pending().length())
        assertEquals("acknowledged", store.data().getJSONObject("alerts").getJSONObject("x").getString("state"))

        // Timeouts, rate limits and unavailability are each expected to keep the action queued for
        // a later flush.
        for (status in listOf(408, 429, 503)) {
            repeat(if (status == 408) 2 else 1) { answer(status) } // OkHttp itself asks once more after a 408
            flush()
            assertEquals("$status keeps the entry", 1, pending().length())
        }

        // After the 409, the queued 200 answers the request that follows it, with the alert
        // wrapped in an "alert" field; storing revision 6 and keeping no error shows that this
        // answer was used.
        answer(409)
        answer(200, JSONObject().put("alert", alert("x", 6, "resolved")))
        flush()
        assertEquals(0, pending().length())
        assertEquals(6, store.data().getJSONObject("alerts").getJSONObject("x").getLong("revision"))
        assertEquals("", store.string("action_error"))

        // A 404 removes the alert from the stored list.
        answer(404)
        flush()
        assertFalse(store.data().getJSONObject("alerts").has("x"))

        // A 401 logs the account out, turns delivery off and stores a message asking the person to
        // connect the company again.
        answer(401)
        flush()
        assertFalse(store.loggedIn() || store.boolean("enabled"))
        assertEquals("Сессия завершена. Подключите компанию заново.", store.string("action_error"))
    }

    /**
     * The snooze's until time is moved 1 ms into the past before the flush, so the entry must go
     * without any request reaching the server.
     */
    @Test fun anExpiredSnoozeIsDroppedWithoutAsking() = runBlocking {
        PendingActions.enqueue(context, "a", "x", "snooze", 1)
        store.update { getJSONObject("pending_actions").getJSONObject("x").put("until", System.currentTimeMillis() - 1) }
        PendingActions.flush(context, "a")
        assertEquals(0, pending().length())
        assertEquals(0, server.requestCount)
    }

    /**
     * The stored y is at revision 3: revision 2 is ignored, while revision 3 itself is applied, so
     * an equal revision counts as new enough.
     */
    @Test fun applyActionTakesOnlyARevisionAsNewAsTheStoredOne() = runBlocking {
        DeliveryProcessor.applyAction(context, "a", alert("y", 2, "resolved"))
        assertEquals("firing", store.data().getJSONObject("alerts").getJSONObject("y").getString("state"))
        DeliveryProcessor.applyAction(context, "a", alert("y", 3, "acknowledged"))
        assertEquals("acknowledged", store.data().getJSONObject("alerts").getJSONObject("y").getString("state"))
    }
}
