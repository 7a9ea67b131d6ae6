/*
 * Handles pushed alert deliveries for one account and keeps the state for them in a JSON document
 * held by Store. That state holds the newest alert for each id, the notices waiting to be shown,
 * the revision last shown for each alert, and a received or displayed receipt for each delivery.
 * process, retryNotifications and applyAction each take the account's delivery mutex, and
 * showPendingLocked runs only inside that lock. flush takes its own per-account mutex, so posting
 * receipts through Api does not block new deliveries while it waits on the network.
 */
package com.brinenia.app

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

object DeliveryProcessor {
    /**
     * One Mutex per account id, created on first use through getOrPut; entries are never removed.
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * Kept apart from mutexes, so a slow flush never holds up process or applyAction for the same
     * account.
     */
    private val flushMutexes = ConcurrentHashMap<String, Mutex>()
    private fun mutex(id: String) = mutexes.getOrPut(id) { Mutex() }

    suspend fun process(context: Context, accountId: String, delivery: JSONObject) {
        mutex(accountId).withLock {
            val store = Store(context, accountId)
            if (!store.loggedIn() || !store.data().optBoolean("enabled")) return
            // A superseded delivery is only acknowledged as received; its alert is neither stored
            // nor queued.
            if (delivery.optBoolean("superseded")) {
                store.update { data ->
                    val receipts = data.optJSONObject("receipts") ?: JSONObject()
                    receipts.put(delivery.getString("id"), JSONObject().put("received", true))
                    data.put("receipts", receipts)
                }
                return
            }
            val alert = delivery.getJSONObject("alert")
            val alertId = alert.getString("id")
            val revision = delivery.getLong("revision")
            val deliveryId = delivery.getString("id")
            store.update { data ->
                val alerts = data.optJSONObject("alerts") ?: JSONObject()
                val previous = alerts.optJSONObject(alertId)
                // A missing alert counts as revision 0, and an equal revision also replaces the
                // stored alert. For example, with stored revision 5, a delivery at 5 replaces it
                // and is queued, while a delivery at 4 is ignored apart from its receipt.
                if (revision >= (previous?.optLong("revision") ?: 0L)) {
                    alerts.put(alertId, alert)
                    val notices = data.optJSONObject("pending_notices") ?: JSONObject()
                    notices.put(alertId, delivery)
                    data.put("pending_notices", notices)
                }
                data.put("alerts", alerts)
                val receipts = data.optJSONObject("receipts") ?: JSONObject()
                val record = receipts.optJSONObject(deliveryId) ?: JSONObject()
                record.put("received", true)
                val shown = data.optJSONObject("shown")
                // When this exact revision was already shown (shown has alertId→7 and the delivery
                // carries 7), the receipt is marked displayed now, because showPendingLocked will
                // drop the queued notice instead of showing it again.
                if (shown != null && revision == shown.optLong(alertId) && alert.optString("state") != "resolved") {
                    record.put("displayed", true)
                }
                receipts.put(deliveryId, record)
                data.put("receipts", receipts)
            }
            showPendingLocked(context, accountId)
        }
    }

    suspend fun retryNotifications(context: Context, accountId: String) {
        mutex(accountId).withLock { showPendingLocked(context, accountId) }
    }

    /**
     * Caller must hold mutex(accountId). Notices that are not shown and not resolved stay queued
     * until retryNotifications runs.
     */
    private fun showPendingLocked(context: Context, accountId: String) {
        val store = Store(context, accountId)
        if (!store.loggedIn() || !store.data().optBoolean("enabled")) return
        val data = store.data()
        val notices = data.optJSONObject("pending_notices") ?: return
        // The keys are copied into a list first, because entries are removed from pending_notices
        // while the loop runs.
        for (id in notices.keys().asSequence().toList()) {
            val delivery = notices.getJSONObject(id)
            val alert = delivery.getJSONObject("alert")
            val revision = delivery.getLong("revision")
            val alerts = data.optJSONObject("alerts")
            val currentRevision = alerts?.optJSONObject(id)?.optLong("revision") ?: 0L
            val shownRevision = data.optJSONObject("shown")?.optLong(id) ?: 0L
            // Stale notices are dropped without showing. For example, revision 3 with a stored
            // alert at 5 is dropped, and so is revision 5 when 5 has already been shown.
            if (revision < currentRevision || revision <= shownRevision) {
                store.update { it.optJSONObject("pending_notices")?.remove(id) }
                continue
            }
            val shown = Notices.show(context, accountId, alert, delivery.optBoolean("audible"))
            // A resolved alert counts as handled even when show returns false, so it is not
            // retried; only a real display adds a displayed receipt.
            if (shown || alert.optString("state") == "resolved") {
                store.update { pendingData ->
                    val shownRevisions = pendingData.optJSONObject("shown") ?: JSONObject()
                    shownRevisions.put(id, revision)
                    pendingData.put("shown", shownRevisions)
                    pendingData.optJSONObject("pending_notices")?.remove(id)
                    if (shown) {
                        val receipts = pendingData.optJSONObject("receipts") ?: JSONObject()
                        val deliveryId = delivery.getString("id")
                        // put returns the record, so the elvis fallback creates a new receipt only
                        // when none exists for this delivery.
                        receipts.optJSONObject(deliveryId)
                            ?.put("received", true)
                            ?.put("displayed", true)
                            ?: receipts.put(deliveryId, JSONObject().put("received", true).put("displayed", true))
                        pendingData.put("receipts", receipts)
                    }
                }
            }
        }
    }

    /**
     * Applies a locally changed alert using the same revision rule as process. It drops any
     * pending notice for the id so an older delivery is not shown afterwards, then shows the alert
     * without sound.
     */
    suspend fun applyAction(context: Context, accountId: String, alert: JSONObject) {
        mutex(accountId).withLock {
            val id = alert.getString("id")
            var applied = false
            Store(context, accountId).update { data ->
                val alerts = data.optJSONObject("alerts") ?: JSONObject()
                val revision = alert.optLong("revision")
                val previous = alerts.optJSONObject(id)
                if (revision >= (previous?.optLong("revision") ?: 0L)) {
                    alerts.put(id, alert)
                    data.optJSONObject("pending_notices")?.remove(id)
                    applied = true
                }
                data.put("alerts", alerts)
            }
            if (applied) Notices.show(context, accountId, alert, false)
        }
    }

    /**
     * Posts the stored receipts one delivery at a time, first received and then displayed, and
     * removes each receipt once it has been sent.
     */
    @Throws(ApiException::class, JSONException::class)
    suspend fun flush(context: Context, accountId: String) {
        flushMutexes.getOrPut(accountId) { Mutex() }.withLock {
            val api = Api(context, accountId)
            val receipts = api.store.data().optJSONObject("receipts") ?: return
            for (id in receipts.keys().asSequence().toList()) {
                // Checked on each pass, so logging out or disabling stops the flush partway
                // through.
                if (!api.store.loggedIn() || !api.store.data().optBoolean("enabled")) return
                val receipt = receipts.getJSONObject(id)
                try {
                    if (receipt.optBoolean("received")) api.obj("/receipts", JSONObject().put("delivery_id", id).put("kind", "received"))
                    if (receipt.optBoolean("displayed")) api.obj("/receipts", JSONObject().put("delivery_id", id).put("kind", "displayed"))
                    api.store.update { data ->
                        val current = data.optJSONObject("receipts")?.optJSONObject(id)
                        // If showPendingLocked marked this receipt displayed while the request was
                        // in flight, the record is kept with received cleared, so the next flush
                        // posts only displayed.
                        if (current != null && current.optBoolean("displayed") && !receipt.optBoolean("displayed")) {
                            current.put("received", false)
                        } else {
                            data.optJSONObject("receipts")?.remove(id)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not swallowed by the generic handler
                    // below.
                    throw e
                } catch (e: ApiException) {
                    // Authorization failures propagate; any other API error ends this flush
                    if (e.status == 401 || e.status == 403) throw e
                    return
                } catch (e: Exception) {
                    // Any other failure ends this flush and leaves the remaining receipts stored
                    // for a later call.
                    return
                }
            }
        }
    }
}
