/*
 * Runs the app's screens against a StubServer through Host. Each test raises alerts on the stub,
 * pairs by link and code, then taps, types and checks what shows in the inbox, alert details,
 * drawer pages, notifications and share intents. Stub state is read back to confirm that actions
 * reached the server. Setting stub.unreachable simulates a lost network, and the tests rely on the
 * Russian UI texts and on the stub's demo users, routes and sources.
 */
package com.brinenia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.brinenia.stub.StubServer
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().apply { start() }
    private val url = stub.url
    private val host = Host(compose)

    @After fun stop() {
        host.stop()
        stub.shutdown()
    }

    /**
     * Puts the title, severity and service into more, which changes the object passed in, and
     * returns the id the stub assigned to the alert.
     */
    private fun raise(title: String, severity: String = "warning", service: String = "api", more: JSONObject = JSONObject()) =
        stub.raise(more.put("title", title).put("severity", severity).put("service", service)).getString("id")

    /**
     * Pairs by link with a freshly issued code, then waits an extra 2000 ms so the inbox has
     * loaded.
     */
    private fun paired() = host.launch(stub.pairLink(stub.issueCode())).tap("Подключить").settle(2000)

    /**
     * Reads the alert's state as the server holds it; the !! throws if the stub has no such alert.
     */
    private fun state(id: String) = stub.alert(id)!!.getString("state")

    @Test fun theInboxCountsSearchesFiltersReloadsAndKeepsItsAlertsOffline() {
        raise("CPU 95%", "critical", "api", JSONObject().put("environment", "production"))
        raise("Disk 90%", "warning", "db")
        // Only the third alert is addressed to a recipient, the second stub user; the counters
        // expected below show two of the three alerts as mine.
        raise("Queue lag", "info", "billing", JSONObject().put("recipients", JSONArray().put(stub.users[1].getString("id"))))
        paired()
        host.expect("3 без ACK · 1 критических", "Все 3", "Мои 2")
        // An empty label types into the screen's only text field, the search; a service name
        // narrows the list to that alert.
        host.type("", "billing")
        assertTrue(host.shows("Queue lag") && !host.shows("CPU 95%"))
        host.type("", "nothing")
        host.expect("Ничего не найдено")
        host.type("", "").tap("Отложенные 0")
        host.expect("Отложенных алертов нет")
        host.tap("Мои 2")
        assertTrue(host.shows("Disk 90%") && !host.shows("Queue lag"))
        host.tap("Все 3")
        // An alert raised after the inbox loaded stays hidden until a manual refresh.
        raise("New one")
        assertFalse(host.shows("New one"))
        host.tap("Обновить")
        host.expect("New one")
        // With the stub unreachable the refresh fails, yet the alerts already loaded are expected
        // to stay on screen.
        stub.unreachable = true
        host.tap("Обновить").settle(2000)
        host.expect("Проверьте соединение")
        host.expect("New one", "Disk 90%", "CPU 95%")
    }

    @Test fun historyShowsResolvedAlerts() {
        raise("Disk 90%", service = "db")
        // A resolved event with the same title and service is expected to close the first alert,
        // so the history lists it as closed.
        stub.raise(JSONObject().put("title", "Disk 90%").put("service", "db").put("status", "resolved"))
        paired().tap("Меню").tap("История")
        host.expect("История алертов", "Disk 90%", "Закрыт")
    }

    @Test fun detailsOpenFromTheCardANotificationAndLinks() {
        val id = raise("CPU 95%", "critical", more = JSONObject().put("description", "Load above limit").put("links", JSONObject().put("Grafana", "https://grafana.example/d/1")))
        paired()
        val other = raise("Disk 90%", service = "db")
        // The alert is raised after pairing, so a refresh is needed before its card appears;
        // "Подробнее" expands to show the title and service joined by a bar.
        host.tap("Обновить").tap("CPU 95%").expect("Load above limit", "Grafana", "Событие принято").tap("Подробнее").expect("CPU 95%|api")
        host.tap("Закрыть")
        host.expect("Alert inbox")
        host.tap("Меню").tap("Маршруты").tap("Disk 90%")
        host.expect("Повторы", "Disk 90%")
        host.tap("Закрыть")
        // The custom-scheme link carries the server URL-encoded in its query, while the web link
        // carries alert and workspace in its fragment; each opens its alert in place of what
        // showed before.
        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brinenia://alert/$id?server=" + Uri.encode(url))))
        host.settle().expect("Load above limit")
        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$url/open#alert=$other&workspace=${stub.workspaceId}")))
        host.settle().expect("Повторы", "Disk 90%")
        assertFalse(host.shows("Load above limit"))
    }

    @Test fun actionsReachTheServerAndAckWaitsOnThePhoneOffline() {
        val first = raise("CPU 95%", "critical")
        // While the server is reachable, ACK on the card changes the alert's state on the server
        // right away.
        paired().tap("ACK")
        assertEquals("acknowledged", state(first))
        host.expect("ACK отправлен")
        val second = raise("Disk 90%", service = "db")
        host.tap("Обновить").tap("Disk 90%").tap("30 мин").tap("Snooze")
        assertEquals("snoozed", state(second))
        val until = Instant.parse(stub.alert(second)!!.getString("snooze_until"))
        // Allows 28 to 30 whole minutes for the 30-minute snooze, because toMinutes truncates and
        // time passes between the tap and this check.
        assertTrue(Duration.between(Instant.now(), until).toMinutes() in 28..30)
        host.tap("Переназначить").tap("Борис Сменный")
        assertEquals(stub.users[1].getString("id"), stub.alert(second)!!.getString("assignee_id"))
        host.tap("Resolve")
        assertEquals("resolved", state(second))
        val third = raise("Queue lag", service = "billing")
        host.tap("Закрыть").tap("Обновить")
        // Offline, the ACK is kept on the phone and counted. Once the stub is back, 6000 ms of
        // settling is expected to be enough for the queued action to be sent and the counter to
        // disappear.
        stub.unreachable = true
        host.tap("ACK").settle(2000)
        host.expect("Сохранено на телефоне: 1")
        assertEquals("firing", state(third))
        stub.unreachable = false
        host.settle(6000)
        assertEquals("acknowledged", state(third))
        assertFalse(host.shows("Сохранено на телефоне: 1"))
    }

    @Test fun shareHandsOutTheAlertsLink() {
        val id = raise("CPU 95%")
        paired().tap("CPU 95%").tap("Поделиться")
        // Sharing goes through a chooser intent recorded in host.started; the shared text sits in
        // the EXTRA_TEXT of the intent it wraps.
        @Suppress("DEPRECATION") val shared = host.started.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(alertLink(url, id, stub.workspaceId), shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun theDrawerOpensEachPageAndTheSourceTestReachesThisPhone() {
        paired()
        // Each drawer item is paired with a text that only its own page shows.
        for ((item, title) in listOf("История" to "История алертов", "Маршруты" to "Условия и резервные получатели вашей команды.", "Настройки" to "Доставка в фоне", "Активные" to "Alert inbox")) {
            host.tap("Меню").tap(item).expect(title)
        }
        host.tap("Меню").tap("Маршруты")
        host.expect("Получатели: Анна Дежурная, Борис Сменный", "Вера Резервная")
        host.tap("Меню").tap("Источники")
        host.expect("Alertmanager prod")
        // The source test is expected to post a notification with this title on the phone,
        // alongside the confirmation on screen.
        host.tap("Тест").settle(2000)
        host.expect("Тестовый алерт отправлен на этот телефон")
        assertTrue(host.notifications().any { it.extras.getString("android.title") == "Тестовый алерт · Grafana" })
        host.tap("Меню").tap("Сменить компанию")
        host.expect("Ваши компании")
    }
}
