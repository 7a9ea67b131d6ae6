package com.brinenia.app

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun add(id: String, token: String = "t-$id") =
        Accounts(context).update { getJSONObject("accounts").put(id, JSONObject().put("server", "https://$id.example").put("token", token)) }

    @Test fun whatIsSavedIsReadBackByANewInstance() {
        add("a")
        Store(context, "a").update { put("alias", "Acme") }
        Accounts(context).update { it.put("attention_vibration", false) }
        val store = Store(context, "a")
        assertEquals("Acme", store.label())
        assertEquals("https://a.example", store.string("server"))
        assertTrue(store.loggedIn())
        assertFalse(Accounts(context).boolean("attention_vibration", true))
        assertEquals(listOf("a"), Accounts(context).ids())
    }

    @Test fun theActiveIdFallsBackWhenItsAccountIsGone() {
        assertEquals("", Accounts(context).activeId())
        add("a"); add("b")
        Accounts(context).activate("b")
        assertEquals("b", Accounts(context).activeId())
        Store(context, "b").clear()
        assertEquals("a", Accounts(context).activeId())
        assertEquals("a", Accounts(context).legacyId())
    }

    @Test fun clearRemovesTheAccountAndIsSeenThroughChanges() {
        add("a"); add("b")
        val before = Accounts.changes.value
        Store(context, "a").clear()
        assertEquals(listOf("b"), Accounts(context).ids())
        assertTrue(Accounts.changes.value > before)
        // A late write to the removed account doesn't bring it back.
        Store(context, "a").update { put("alerts", JSONObject()) }
        assertEquals(listOf("b"), Accounts(context).ids())
        assertEquals("", Store(context, "a").label())
    }
}
