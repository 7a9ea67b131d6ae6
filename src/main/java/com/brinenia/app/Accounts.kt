package com.brinenia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * The app's one settings store: a JSON file whose root holds `accounts` {id → account} and the
 * app-wide keys. Every update is a locked read-modify-write that is saved before it returns.
 */
class Accounts(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.filesDir, "accounts.json"))

    fun data(): JSONObject = synchronized(lock) {
        val root = runCatching { JSONObject(String(file.readFully(), Charsets.UTF_8)) }.getOrDefault(JSONObject())
        if (root.optJSONObject("accounts") == null) root.put("accounts", JSONObject())
        root
    }

    fun ids(): List<String> = data().getJSONObject("accounts").keys().asSequence().toList()

    /** The stored active id while that account exists, else the first account, else "". */
    fun activeId(): String {
        val ids = ids()
        return data().optString("active").takeIf { it in ids } ?: ids.firstOrNull().orEmpty()
    }

    fun activate(id: String) = update { put("active", id) }

    /** A notification without account_id comes from the single-account era: the first account paired. */
    fun legacyId(): String = ids().firstOrNull().orEmpty()

    fun boolean(key: String, default: Boolean) = data().optBoolean(key, default)

    fun update(block: JSONObject.(JSONObject) -> Unit) = synchronized(lock) {
        val root = data()
        root.block(root)
        val stream = file.startWrite()
        try {
            stream.write(root.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    fun changed() {
        state.update { it + 1 }
    }

    companion object {
        private val lock = Any()
        private val state = MutableStateFlow(0)
        /** Bumped by changed(); screens re-read the accounts on it. */
        val changes: StateFlow<Int> = state
    }
}
