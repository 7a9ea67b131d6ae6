/*
 * Keeps delivery diagnostics and keeps a periodic recovery worker scheduled. Process-wide
 * timestamps and the last process exit live in the delivery_recovery preferences. Per-account
 * connection errors and recent events live under each account's delivery_health. diagnostics
 * merges the two, and schedule should be rerun whenever accounts are enabled or logged out, so the
 * worker runs only while it is needed.
 */
package com.brinenia.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal object DeliveryRecovery {
    /**
     * Process-wide values are kept here, apart from per-account Store data.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("delivery_recovery", Context.MODE_PRIVATE)

    fun processStarted(context: Context) {
        val edit = prefs(context).edit().putLong("process_started_at", System.currentTimeMillis())
        // Exit reasons exist only from API 30. The query asks for at most one record, the most
        // recent, and any failure is swallowed so the start time is still saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                context.getSystemService(ActivityManager::class.java)
                    .getHistoricalProcessExitReasons(context.packageName, 0, 1)
                    .firstOrNull()
            }.getOrNull()?.let {
                // Stored as a JSON string, which diagnostics parses back.
                edit.putString(
                    "last_process_exit",
                    JSONObject()
                        .put("at", it.timestamp)
                        .put("reason", it.reason)
                        .put("status", it.status)
                        .put("importance", it.importance)
                        .toString(),
                )
            }
        }
        // apply writes in the background without blocking the caller.
        edit.apply()
    }

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // The worker is needed only while at least one account is both logged in and enabled.
        val enabled = Accounts(context).ids().any { id ->
            val store = Store(context, id)
            store.loggedIn() && store.boolean("enabled")
        }
        if (!enabled) {
            workManager.cancelUniqueWork("brinenia-delivery-recovery")
            return
        }
        // KEEP leaves an existing schedule untouched, so repeated calls do not restart its period.
        // 15 minutes is the shortest period WorkManager allows.
        workManager.enqueueUniquePeriodicWork(
            "brinenia-delivery-recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DeliveryRecoveryWorker::class.java, 15, TimeUnit.MINUTES).build(),
        )
    }

    /**
     * Adds an event to the account's rolling history and records the error detail for HTTPS or
     * WebSocket failures.
     */
    fun event(context: Context, account: String, kind: String, detail: String = "") {
        Store(context, account).update { data ->
            val health = data.optJSONObject("delivery_health") ?: JSONObject()
            val events = health.optJSONArray("events") ?: JSONArray()
            if (kind == "websocket_failed") health.put("websocket_error", detail)
            if (kind == "https_failed") health.put("https_error", detail)
            // On an empty array the index is -1 and this yields null. A repeat of the last kind
            // and detail is dropped, keeping its older timestamp; its error above is still set.
            val last = events.optJSONObject(events.length() - 1)
            if (last?.optString("kind") == kind && last.optString("detail") == detail) return@update
            val next = JSONArray()
            // Keeps the last seven old events, so the new one makes at most eight. With 10 stored,
            // indices 3 to 9 are copied.
            for (index in (events.length() - 7).coerceAtLeast(0) until events.length()) next.put(events[index])
            next.put(JSONObject().put("at", System.currentTimeMillis()).put("kind", kind).put("detail", detail))
            health.put("events", next)
            // A successful connection clears the earlier WebSocket error.
            if (kind == "websocket_connected") health.remove("websocket_error")
            data.put("delivery_health", health)
        }
    }

    /**
     * Stamps when HTTPS data last arrived and clears any HTTPS error.
     */
    fun httpReceived(context: Context, account: String) {
        Store(context, account).update { data ->
            val health = data.optJSONObject("delivery_health") ?: JSONObject()
            health.put("https_at", System.currentTimeMillis()).remove("https_error")
            data.put("delivery_health", health)
        }
    }

    /**
     * Values never recorded come out as 0, or as an empty object for the last exit.
     */
    fun diagnostics(context: Context, account: String): JSONObject {
        val recovery = prefs(context)
        return (Store(context, account).data().optJSONObject("delivery_health") ?: JSONObject())
            .put("process_started_at", recovery.getLong("process_started_at", 0))
            .put("recovery_worker_at", recovery.getLong("recovery_worker_at", 0))
            .put("last_process_exit", JSONObject(recovery.getString("last_process_exit", "{}")))
    }

    /**
     * Its timestamp appears in diagnostics as recovery_worker_at.
     */
    fun workerRan(context: Context) {
        prefs(context).edit().putLong("recovery_worker_at", System.currentTimeMillis()).apply()
    }
}
