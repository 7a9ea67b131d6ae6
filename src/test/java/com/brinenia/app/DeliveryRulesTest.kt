package com.brinenia.app

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brinenia.stub.StubTls
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app, "a")
    private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))

    // Runs what the app posted to the main thread, so that no refresh is left queued for the next test.
    @After fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun account(server: String = "https://localhost:9") = Accounts(app).update {
        getJSONObject("accounts").put("a", JSONObject().put("server", server).put("token", "t").put("enabled", true))
    }

    private fun process(id: String, revision: Long, state: String = "firing", title: String = "Disk full", superseded: Boolean = false) = runBlocking {
        DeliveryProcessor.process(app, "a", JSONObject().put("id", id).put("revision", revision).put("superseded", superseded).put("audible", true)
            .put("alert", JSONObject().put("id", "alt_1").put("title", title).put("severity", "warning").put("state", state).put("revision", revision)))
    }

    private fun receipt(id: String) = store.data().getJSONObject("receipts").optJSONObject(id)?.toString()
    private fun shownTitle() = shade.getNotification("a:alt_1", 1)?.extras?.getCharSequence("android.title")?.toString()

    @Test fun theProcessorStoresTheNewestRevisionAndShowsEachRevisionOnce() {
        account()
        // A superseded delivery is only received.
        process("d0", 1, superseded = true)
        assertNull(store.data().optJSONObject("alerts"))
        assertEquals("{\"received\":true}", receipt("d0"))
        process("d1", 1)
        assertEquals("Disk full", shownTitle())
        // An equal revision replaces the stored alert; being shown already, it is displayed without a new notification.
        process("d2", 1, title = "Disk full again")
        assertEquals("Disk full again", store.data().getJSONObject("alerts").getJSONObject("alt_1").getString("title"))
        assertEquals("Disk full", shownTitle())
        assertEquals("{\"received\":true,\"displayed\":true}", receipt("d2"))
        // A notice Android refused waits for retryNotifications.
        shade.setNotificationsEnabled(false)
        process("d3", 2, title = "Disk full, 2")
        assertEquals("{\"received\":true}", receipt("d3"))
        shade.setNotificationsEnabled(true)
        runBlocking { DeliveryProcessor.retryNotifications(app, "a") }
        assertEquals("Disk full, 2", shownTitle())
        assertEquals("{\"received\":true,\"displayed\":true}", receipt("d3"))
        // A resolved alert's notification goes; it counts as shown, but never as displayed.
        process("d4", 3, "resolved")
        assertNull(shownTitle())
        assertEquals(3, store.data().getJSONObject("shown").getLong("alt_1"))
        process("d5", 3, "resolved")
        assertEquals(List(2) { "{\"received\":true}" }, listOf(receipt("d4"), receipt("d5")))
    }

    @Test fun flushSendsReceiptsKeepsThemOnErrorsAndPassesOnRejection() {
        StubTls.trustThisMachine()
        val server = MockWebServer().apply { useHttps(StubTls.serverCertificates.sslSocketFactory(), false); start() }
        account("https://localhost:${server.port}")
        store.update { put("receipts", JSONObject().put("d1", JSONObject().put("received", true).put("displayed", true))) }
        fun flush(status: Int) = runCatching {
            server.enqueue(MockResponse().setResponseCode(status).setBody("{}"))
            if (status == 200) server.enqueue(MockResponse().setBody("{}"))
            runBlocking { DeliveryProcessor.flush(app, "a") }
        }.exceptionOrNull()
        assertNull(flush(500))
        assertTrue(receipt("d1") != null)
        assertEquals(401, (flush(401) as ApiException).status)
        assertEquals(403, (flush(403) as ApiException).status)
        assertTrue(receipt("d1") != null)
        assertNull(flush(200))
        assertNull(receipt("d1"))
        assertEquals("{\"delivery_id\":\"d1\",\"kind\":\"displayed\"}", server.run { repeat(requestCount - 1) { takeRequest() }; takeRequest().body.readUtf8() })
        server.shutdown()
    }

    @Test fun attentionTargetsAreFiringOrDueAlertsForThisUserWithoutAPendingAck() {
        val now = 1_800_000_000_000L
        fun alert(state: String, snoozeUntil: Long = now, recipients: String? = null) = JSONObject().put("state", state).put("severity", "critical")
            .put("reminder_interval_seconds", 300).put("snooze_until", Instant.ofEpochMilli(snoozeUntil).toString()).put("recipients", recipients?.let { JSONArray().put(it) })
        val alerts = JSONObject().put("firing", alert("firing")).put("due", alert("snoozed", now - 1)).put("paused", alert("snoozed", now + 60_000))
            .put("acked", alert("firing")).put("snoozing", alert("firing")).put("mine", alert("firing", recipients = "u1")).put("theirs", alert("firing", recipients = "u2"))
            .put("quiet", alert("firing").put("reminder_interval_seconds", 0))
        val pending = JSONObject().put("acked", JSONObject().put("action", "ack")).put("snoozing", JSONObject().put("action", "snooze").put("until", now + 60_000))
        val roster = JSONObject().apply { alerts.keys().forEach { put(it, true) } }
        val root = JSONObject().put("accounts", JSONObject().put("a", JSONObject().put("token", "t").put("enabled", true).put("user_id", "u1")
            .put("alerts", alerts).put("attention_roster", roster).put("pending_actions", pending)))
        assertEquals(listOf("due", "firing", "mine"), attentionTargets(root, now).map { it.alertId })
        assertEquals(listOf("due", "firing", "mine", "paused", "snoozing"), attentionTargets(root, now, includePaused = true).map { it.alertId })
    }

    @Test fun aFailureRepeatedAfterAReceiveIsTheCurrentErrorAgain() {
        account()
        DeliveryRecovery.event(app, "a", "https_failed", "timeout")
        DeliveryRecovery.httpReceived(app, "a")
        DeliveryRecovery.event(app, "a", "https_failed", "timeout")
        val health = DeliveryRecovery.diagnostics(app, "a")
        assertEquals("timeout", health.optString("https_error"))
        assertEquals(1, health.getJSONArray("events").length())
    }

    @Test fun theSummarySoundsOncePer30SecondsUnlessMoreSevere() {
        assertTrue(mayPlaySound(100_000, 0, 1, 2))
        assertFalse(mayPlaySound(100_000, 90_000, 1, 1))
        assertFalse(mayPlaySound(100_000, 90_000, 2, 1))
        assertTrue(mayPlaySound(100_000, 90_000, 0, 1))
        assertTrue(mayPlaySound(120_000, 90_000, 1, 1))
        assertTrue(mayPlaySound(80_000, 90_000, 1, 1))
    }
}
