/*
 * Drives the settings screen through the UI against an in-memory StubServer and checks that each
 * switch or button changes both the app's stored state and what the server sees. Each test first
 * calls settings(), which pairs the app with a newly issued code and opens the settings screen,
 * and stop() shuts down the host and every stub listener afterwards. Server-side effects are read
 * back through the stub's inspection calls: connectedDevices() for open websockets and device()
 * for what a device has reported or whether it is revoked.
 */
package com.brinenia.app

import android.Manifest
import android.app.NotificationManager
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.brinenia.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub listens as soon as it is constructed, so pairLink() can read its url right away,
     * and each test instance gets its own stub.
     */
    private val stub = StubServer().apply { start() }
    private val host = Host(compose)

    @After fun stop() {
        host.stop()
        stub.shutdown()
    }

    private fun settings(): Store {
        // The issued code belongs to the stub's first user, is single-use and expires after 600
        // seconds.
        host.launch(stub.pairLink(stub.issueCode())).tap("Подключить").settle(2000).tap("Меню").tap("Настройки")
        return Store(host.app, Accounts(host.app).activeId())
    }

    @Test fun theBackgroundDeliverySwitchStopsAndStartsDelivery() {
        val store = settings()
        host.toggle("Доставка в фоне").expect("Отключено")
        assertFalse(store.boolean("enabled"))
        // connectedDevices() lists only devices with an open websocket, so an empty set means the
        // app closed its stream when delivery was switched off.
        assertTrue(stub.connectedDevices().isEmpty())
        host.toggle("Доставка в фоне").settle(2000).expect("На связи")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity.get()).lastRequestedPermission.requestedPermissions.single())
        assertEquals(setOf(store.string("device_id")), stub.connectedDevices())
    }

    @Test fun theAlarmFollowsItsSwitches() {
        settings()
        // No stub rule matches an event without an environment, so the alert goes to every user,
        // including the paired device, and is delivered as audible; the explicit 60-second
        // interval sets its next reminder.
        stub.raise(JSONObject().put("title", "CPU 95%").put("severity", "critical").put("reminder_interval_seconds", 60))
        host.settle(3000)
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        assertTrue(host.service(AttentionService::class.java.name) != null && vibrator.isVibrating)
        host.toggle("Вибрация до ACK").settle(2000)
        // Both must be false: the stored attention_vibration flag, read with a default of true,
        // and the vibrator state.
        assertFalse(Accounts(host.app).boolean("attention_vibration", true) || vibrator.isVibrating)
        host.toggle("Непрерывный звук до ACK").settle(2000)
        assertFalse(AttentionAlarm.enabled(host.app))
        assertNull(host.service(AttentionService::class.java.name))
    }

    @Test fun aToneIsKeptPerSeverityInItsChannelAndPreviews() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        settings().let { host.tap("Системный звук").tap("Das Boot") }
        assertEquals("das_boot", NotificationSounds.selected(host.app, "critical").id)
        assertEquals("system", NotificationSounds.selected(host.app, "warning").id)
        val manager = host.app.getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel(NotificationSounds.channelId(host.app, "critical"))
        assertTrue(channel.sound.toString().endsWith("/raw/tone_das_boot"))
        assertNull(manager.getNotificationChannel("alerts_critical_system"))
        host.tap("Прослушать: Критические алерты").expect("Звучит «Das Boot»")
        host.tap("Остановить: Критические алерты")
        assertFalse(host.shows("Звучит"))
    }

    @Test fun diagnosticsReachTheServerOrShowTheError() {
        val store = settings()
        host.tap("Отправить диагностику").expect("Диагностика отправлена на сервер")
        // The stub stores the diagnostics object the app sends with PATCH /device, so this key can
        // only come from the app's report.
        assertTrue(stub.device(store.string("device_id"))!!.getJSONObject("diagnostics").has("process_started_at"))
        // From here the stub drops every connection and closes open websockets, so the second send
        // cannot reach it.
        stub.unreachable = true
        host.tap("Отправить диагностику")
        assertFalse(host.shows("Диагностика отправлена на сервер"))
    }

    @Test fun revokingRemovesTheCompanyOnlyWhenTheServerAgrees() {
        val store = settings()
        val device = store.string("device_id")
        stub.unreachable = true
        host.tap("Отозвать доступ").tap("Отозвать")
        assertTrue(store.loggedIn())
        stub.unreachable = false
        host.tap("Отозвать доступ").tap("Отозвать").expect("Подключение компании")
        // The stub only flags a revoked device and does not remove it, so device() still finds it.
        assertTrue(stub.device(device)!!.getBoolean("revoked"))
        assertTrue(Accounts(host.app).ids().isEmpty())
    }
}
