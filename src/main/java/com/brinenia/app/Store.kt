package com.brinenia.app

import android.content.Context
import org.json.JSONObject

/** One account inside Accounts: its object under `accounts`. */
class Store(private val context: Context, val accountId: String) {
    fun data(): JSONObject = Accounts(context).data().getJSONObject("accounts").optJSONObject(accountId) ?: JSONObject()

    fun string(key: String, default: String = ""): String = data().optString(key, default)

    fun boolean(key: String) = data().optBoolean(key)

    fun loggedIn() = string("token").isNotEmpty()

    /** Changes this account only while it exists, so a late write can't bring back a removed account. */
    fun update(block: JSONObject.(JSONObject) -> Unit) = Accounts(context).update {
        getJSONObject("accounts").optJSONObject(accountId)?.let { it.block(it) }
    }

    fun clear() {
        Accounts(context).update { getJSONObject("accounts").remove(accountId) }
        Accounts(context).changed()
    }

    fun label() = string("alias").ifEmpty { string("server") }
}
