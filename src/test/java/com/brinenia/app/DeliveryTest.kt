package com.brinenia.app

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.brinenia.stub.StubServer
import com.google.firebase.messaging.RemoteMessage
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().apply { start() }
    private val host = Host(compose)

    // Lets what the app posted run out, so that no refresh is left queued for the next test.
    @After fun stop() {
        host.settle()
        host.stop()
        stub.shutdown()
    }

    private fun pair(): Store {
        host.launch(stub.pairLink(stub.issueCode())).tap("Подключить").settle(2000)
        return Store(host.app, Accounts(host.app).activeId())
    }

    private fun raise(title: String, interval: Int = 0, status: String = "firing") = stub.raise(JSONObject().put("title", title).put("service", "api")
        .put("environment", "production").put("severity", "critical").put("reminder_interval_seconds", interval).put("status", status)).getString("id")

    private fun notice(title: String) = host.notifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    private fun status(store: Store) = ConnectionState.statuses.value[store.accountId].orEmpty()

    private fun until(what: () -> Boolean) {
        repeat(150) { if (what()) return; host.settle(200) }
        assertTrue(what())
    }

    @Test fun websocketDeliveryShowsUpdatesAndRemovesTheAlert() {
        val store = pair()
        assertEquals("На связи", status(store))
        val id = raise("CPU 95% на api-1")
        until { notice("CPU 95% на api-1") != null && stub.receipts.size == 2 }
        assertEquals("alerts_critical_system", notice("CPU 95% на api-1")!!.channelId)
        assertTrue(notice("1 алерт ждёт ACK")!!.isGroupSummary)
        val delivery = stub.deliveries(store.string("device_id")).single().getString("id")
        assertEquals(listOf("$delivery received", "$delivery displayed"), stub.receipts.map { it.getString("delivery_id") + " " + it.getString("kind") })
        // A colleague's ACK reaches the phone as revision 2; then the source resolves the alert.
        fun post(path: String, body: JSONObject, token: String = "") = JSONObject(Api.client.newCall(Request.Builder().url("${stub.url}/v1$path")
            .header("Authorization", "Bearer $token").post(body.toString().toRequestBody()).build()).execute().body!!.string())
        val colleague = post("/pair", JSONObject().put("code", stub.issueCode(stub.users[1].getString("id")))).getString("token")
        post("/alerts/$id/actions", JSONObject().put("action", "ack"), colleague)
        until { notice("CPU 95% на api-1")?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "ACK · Борис Сменный" }
        raise("CPU 95% на api-1", status = "resolved")
        until { notice("CPU 95% на api-1") == null }
    }

    @Test fun aLostConnectionIsShownRecordedAndCaughtUpOnReconnect() {
        val store = pair()
        // A second connection with this phone's token makes the server drop the phone's.
        val other = Api.client.newWebSocket(Request.Builder().url("${stub.url}/v1/stream").header("Authorization", "Bearer ${store.string("token")}").build(), object : WebSocketListener() {})
        until { status(store).startsWith("Нет связи · повтор через") }
        val events = store.data().getJSONObject("delivery_health").getJSONArray("events")
        assertEquals("websocket_failed", events.getJSONObject(events.length() - 1).getString("kind"))
        raise("Missed while offline")
        until { notice("Missed while offline") != null }
        assertEquals("На связи", status(store))
        other.cancel()
    }

    @Test fun tappingTheNotificationOpensTheAlert() {
        pair()
        raise("Disk full on db-1")
        until { notice("Disk full on db-1") != null }
        host.tap("Меню").tap("Настройки").tap("Disk full on db-1")
        assertTrue(host.shows("История доставки") && host.shows("Disk full on db-1"))
    }

    @Test fun theAlarmSoundsUntilAckAndAnActionWaitsOnThePhoneWhileOffline() {
        // The phone's default notification sound, a player for it, and the alarm volume up.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION, Uri.parse("android.resource://com.brinenia.app/raw/tone_team"))
        host.app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        val store = pair()
        val first = raise("Disk full on db-1", 300)
        until { AttentionAlarm.status.value.playing && vibrator.isVibrating }
        // From the settings page, where no card's ACK shows, the alarm notification's ACK is tapped.
        host.tap("Меню").tap("Настройки").tap("ACK")
        until { host.service(AttentionService::class.java.name) == null }
        assertEquals("acknowledged", stub.alert(first)!!.getString("state"))
        assertFalse(AttentionAlarm.status.value.playing)
        val second = raise("Queue lag", 300)
        until { AttentionAlarm.status.value.playing }
        stub.shutdown()
        host.tap("На 15 минут")
        until { notice("Brinenia · действия ожидают отправки")?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.startsWith("Сохранено на телефоне: 1.") == true }
        assertEquals("snooze", store.data().getJSONObject("pending_actions").getJSONObject(second).getString("action"))
        assertFalse(AttentionAlarm.status.value.playing)
        store.clear() // ends the alarm service, so that no later test inherits it
        until { host.service(AttentionService::class.java.name) == null }
    }

    @Test fun fcmReportsTheTokenAndProcessesPushedDeliveries() {
        val store = pair()
        val device = store.string("device_id")
        store.update { put("mode", "fcm") }
        host.activity.pause().resume()
        host.settle()
        assertEquals("FCM не настроен в APK", status(store))
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", store.string("push_token"))
        assertEquals("fcm-token-1", stub.device(device)!!.getString("push_token"))
        until { stub.connectedDevices().isEmpty() }
        raise("Pushed alert")
        val delivery = stub.deliveries(device).single().getString("id")
        fun message(id: String, to: String) = push.onMessageReceived(RemoteMessage.Builder("brinenia@fcm.googleapis.com").addData("delivery_id", id).addData("device_id", to).build())
        message("$delivery?x", device)
        message(delivery, "dev_other")
        host.settle()
        assertTrue(store.data().optJSONObject("alerts") == null && stub.receipts.isEmpty())
        message(delivery, device)
        until { notice("Pushed alert") != null }
        assertEquals(listOf("received", "displayed"), stub.receipts.map { it.getString("kind") })
    }

    @Test fun theRecoveryWorkerRestartsDeliveryWhileEnabledAndDiagnosticsCarryItsRecord() {
        val store = pair()
        val device = store.string("device_id")
        host.app.stopService(Intent(host.app, DeliveryService::class.java))
        until { host.service(DeliveryService::class.java.name) == null && stub.connectedDevices().isEmpty() }
        val work = { WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("brinenia-delivery-recovery").get().single() }
        WorkManagerTestInitHelper.getTestDriver(host.app)!!.setPeriodDelayMet(work().id)
        until { stub.connectedDevices() == setOf(device) }
        host.tap("Меню").tap("Настройки")
        host.tap("Отправить диагностику")
        until { stub.device(device)!!.getJSONObject("diagnostics").has("events") }
        val diagnostics = stub.device(device)!!.getJSONObject("diagnostics")
        assertTrue(diagnostics.getLong("recovery_worker_at") > 0 && diagnostics.getLong("process_started_at") > 0)
        assertEquals("websocket_connected", diagnostics.getJSONArray("events").getJSONObject(0).getString("kind"))
        host.toggle("Доставка в фоне")
        host.settle()
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test fun peeringSitesBecomeEndpointsAndRequestsGoToTheNextWhenOneIsDown() {
        val second = stub.addSite()
        val store = pair()
        val first = store.string("server")
        assertEquals(listOf(first, second), endpointsOf(store))
        stub.stopSite(first)
        raise("Seen through the second site")
        host.tap("Обновить")
        until { host.shows("Seen through the second site") }
        assertEquals(second, store.string("active_endpoint"))
    }
}
