/*
 * Drives pairing end to end under Robolectric against a StubServer. Each test launches
 * MainActivity through Host, types a code or follows pairing links, and taps the connect button.
 * It then checks the screen, the stored account and the devices connected to the stub. The stub
 * starts when the test object is built, and it is shut down after each test together with any
 * services Host still runs.
 */
package com.brinenia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.brinenia.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub is started in the field initializer, so stub.url and issued codes are ready before
     * the first launch.
     */
    private val stub = StubServer().apply { start() }
    private val host = Host(compose)

    /**
     * Host's services and the stub are both stopped after every test, so neither carries over into
     * the next one.
     */
    @After fun stop() {
        host.stop()
        stub.shutdown()
    }

    @Test fun pairByTheForm() {
        host.launch().type("Сервер", stub.url).tap("Подключить")
        assertTrue(host.shows("Введите код подключения"))
        // This code has the right shape but was never issued by the stub, so it is expected to be
        // refused as invalid.
        host.type("Код подключения", "pair_" + "0".repeat(36)).tap("Подключить")
        assertTrue(host.shows("Код недействителен"))
        // The extra 2000 ms of phone time lets the pairing round trips and the delivery service
        // finish before the inbox is checked.
        host.type("Код подключения", stub.issueCode()).tap("Подключить").settle(2000)
        assertTrue(host.shows("Alert inbox"))
        // Reads the settings of whichever account Accounts marks as active after pairing.
        val store = Store(host.app, Accounts(host.app).activeId())
        assertEquals(stub.url, store.string("server"))
        assertEquals("Brinenia Demo", store.label())
        assertTrue(store.loggedIn() && store.boolean("enabled"))
        // Delivery started: the phone's websocket is connected.
        assertEquals(setOf(store.string("device_id")), stub.connectedDevices())
    }

    @Test fun pairByLinkPrefillsTheForm() {
        val code = stub.issueCode()
        host.launch(stub.pairLink(code))
        assertTrue(host.shows(code) && host.shows(stub.url))
        val other = stub.issueCode()
        // A second link delivered to the running activity is expected to replace the prefilled
        // code with the newer one.
        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${stub.url}/connect#code=$other")))
        host.settle()
        assertTrue(host.shows(other))
        host.tap("Подключить").settle(2000)
        assertTrue(host.shows("Brinenia Demo · На связи"))
    }

    @Test fun theCompaniesListSwitchesAddsAndOpensUpdates() {
        val second = StubServer().apply { start() }
        try {
            host.launch(stub.pairLink(stub.issueCode())).tap("Подключить")
            // Pairing with a second stub adds a second account; ids() is destructured into two
            // values, and the last one is expected to become active.
            host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(second.pairLink(second.issueCode()))))
            host.settle().tap("Подключить").settle(2000)
            val (first, last) = Accounts(host.app).ids()
            assertEquals(last, Accounts(host.app).activeId())
            host.tap("Меню").tap("Сменить компанию")
            assertTrue(host.shows("Ваши компании") && host.shows(stub.url) && host.shows(second.url))
            assertTrue(host.shows("На связи"))
            host.tap(stub.url)
            // Tapping the first stub's URL in the list makes its account the active one again.
            assertEquals(first, Accounts(host.app).activeId())
            assertTrue(host.shows("Alert inbox"))
            host.tap("Меню").tap("Сменить компанию").tap("Подключить компанию")
            assertTrue(host.shows("Подключение компании"))
            host.tap("Назад").tap("Обновления")
            assertTrue(host.shows("Обновления Brinenia"))
        } finally {
            second.shutdown()
        }
    }
}
