/*
 * Keeps a per-account queue of acknowledge or snooze actions, keyed by alert id, in the account's
 * stored JSON and later sends them to the server. enqueue writes or replaces the entry for an
 * alert with a fresh random id, then notifies Accounts and AttentionAlarm. flush walks the queue
 * under a per-account Mutex, calls Api.action for each entry and applies the returned alert
 * through DeliveryProcessor. The HTTP status of a failure decides whether an entry is dropped,
 * reported through "action_error", or kept for a later flush.
 */
package com.brinenia.app

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PendingActions {
    /**
     * Holds one Mutex per account id, created on first flush, so two flushes of the same account
     * never overlap while different accounts can run in parallel.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun enqueue(context: Context, accountId: String, alertId: String, action: String, minutes: Int = 15) = withContext(Dispatchers.IO) {
        require(action in listOf("ack", "snooze"))
        // Minutes must lie within 0..10080, and a snooze needs at least one minute; ack ignores
        // the value.
        require(minutes in 0..10080 && (action != "snooze" || minutes > 0))
        val store = Store(context, accountId)
        if (!store.loggedIn()) throw IllegalStateException("Подключите компанию заново")
        store.update { data ->
            val pending = data.optJSONObject("pending_actions") ?: JSONObject()
            // A newer action for the same alert replaces the older one; until holds the absolute
            // snooze end, e.g. 15 minutes gives now plus 900000 ms, and ack stores 0.
            pending.put(alertId, JSONObject().put("id", UUID.randomUUID().toString()).put("action", action)
                .put("until", if (action == "snooze") System.currentTimeMillis() + minutes * 60_000L else 0L))
            data.put("pending_actions", pending)
            // Queuing a new action clears any earlier error message.
            data.remove("action_error")
        }
        Accounts(context).changed()
        AttentionAlarm.refresh(context)
    }

    suspend fun flush(context: Context, accountId: String) {
        val mutex = locks.getOrPut(accountId) { Mutex() }
        mutex.withLock {
            val store = Store(context, accountId)
            val pending = store.data().optJSONObject("pending_actions") ?: return
            // Keys are copied to a list first because removeEntry deletes entries from the stored
            // data during the loop.
            pending.keys().asSequence().toList().forEach { alertId ->
                if (!store.loggedIn() || !store.boolean("enabled")) return
                val item = pending.getJSONObject(alertId)
                val action = item.getString("action")
                val remaining = item.optLong("until") - System.currentTimeMillis()
                // A snooze whose end has already passed is dropped without a request.
                if (action == "snooze" && remaining <= 0L) {
                    removeEntry(store, context, alertId, item)
                    return@forEach
                }
                // Remaining snooze time, rounded up to whole minutes
                val minutes = if (action == "snooze") ((remaining + 59_999L) / 60_000L).toInt().coerceIn(1, 10080) else 0
                try {
                    val api = Api(context, accountId)
                    val updated = api.action(alertId, action, minutes)
                    DeliveryProcessor.applyAction(context, accountId, updated)
                    removeEntry(store, context, alertId, item)
                } catch (error: CancellationException) {
                    // Rethrows cancellation so it is not swallowed by the generic catch below.
                    throw error
                } catch (error: ApiException) {
                    when {
                        error.status == 401 -> {
                            // Clears the token and disables the account, records the session
                            // message, and ends the flush.
                            store.update { it.remove("token"); it.put("enabled", false) }
                            removeEntry(store, context, alertId, item, "Сессия завершена. Подключите компанию заново.")
                            return
                        }
                        error.status == 404 -> {
                            // The alert no longer exists on the server, so its alarm state is
                            // forgotten and the entry dropped.
                            AttentionAlarm.forget(context, accountId, alertId)
                            removeEntry(store, context, alertId, item)
                        }
                        // Conflict: pull the alert's current state from the server
                        error.status == 409 -> {
                            val current = Api(context, accountId).obj("/alerts/$alertId").getJSONObject("alert")
                            DeliveryProcessor.applyAction(context, accountId, current)
                            // No error is shown when the server already reports the alert as
                            // acknowledged or resolved.
                            val message = if (current.optString("state") in listOf("acknowledged", "resolved")) "" else (error.message ?: "Действие отклонено")
                            removeEntry(store, context, alertId, item, message)
                        }
                        // Other client errors drop the entry with a message; 408, 429 and all
                        // other statuses end the flush and keep the entry for a retry.
                        error.status in 400..499 && error.status !in listOf(408, 429) -> {
                            removeEntry(store, context, alertId, item, error.message ?: "Действие отклонено сервером")
                        }
                        else -> return
                    }
                } catch (error: Exception) {
                    // Any other failure ends the flush and leaves this and the remaining entries
                    // queued.
                    return
                }
            }
        }
    }

    private fun removeEntry(store: Store, context: Context, alertId: String, item: JSONObject, message: String = "") {
        store.update { data ->
            val current = data.optJSONObject("pending_actions")?.optJSONObject(alertId)
            // Removes the entry only if its id still matches, so an action re-queued by enqueue
            // during the request survives.
            if (current?.optString("id") == item.optString("id")) {
                data.optJSONObject("pending_actions")?.remove(alertId)
                if (message.isNotEmpty()) data.put("action_error", message)
            }
        }
        // Listeners are notified after every call, even when nothing was removed.
        Accounts(context).changed(); AttentionAlarm.refresh(context)
    }
}
