/*
 * Process-wide coordinator for the attention alarm. It publishes status, keeps a reference to the
 * running `AttentionService` and creates a silent high-importance channel. It tracks, per account,
 * which alerts still need attention. `record` and `forget` change the stored rosters and then call
 * `refresh`. `refresh` either asks a live, non-stopping service to reconcile, or checks in the
 * background for any targets or pending actions before starting the foreground service.
 * `refreshQueued` merges a burst of refresh calls into a single pending check.
 */
package com.brinenia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal const val ATTENTION_CHANNEL = "attention_alarm"

internal const val ATTENTION_ID = 7102

@Suppress("DEPRECATION")
internal object AttentionAlarm {
    val status = MutableStateFlow(AttentionStatus())
    /**
     * Read on the main handler by `refresh`; volatile so a write made on another thread is visible
     * there.
     */
    @Volatile internal var service: AttentionService? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A dedicated looper thread, started when the object initialises, for audio work off the main
     * thread.
     */
    internal val playbackHandler = Handler(HandlerThread("BrineniaAlarm").apply { start() }.looper)
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshQueued = AtomicBoolean(false)

    fun enabled(context: Context): Boolean =
        Accounts(context).boolean("attention_enabled", true)

    /**
     * Paused targets are included; only channels that `Notices.permitted` allows are kept.
     */
    internal fun targets(context: Context): List<AttentionTarget> =
        attentionTargets(Accounts(context).data(), includePaused = true).filter { target ->
            Notices.permitted(context, target.channel)
        }

    fun channels(context: Context) {
        val channel = NotificationChannel(
            ATTENTION_CHANNEL,
            "Тревога до ACK",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description =
                "Настойчивая тревога: звук регулируется громкостью будильника; настройки режима находятся в Brinenia."
            // The channel itself is silent and does not vibrate; its description says the sound
            // follows the alarm volume.
            setSound(null, null)
            enableVibration(false)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun record(context: Context, accountId: String, alert: JSONObject) {
        Store(context, accountId).update { data ->
            val roster = data.optJSONObject("attention_roster") ?: JSONObject().also { legacy ->
                data.optJSONObject("notification_roster")?.keys()?.forEach { legacy.put(it, true) }
            }
            val id = alert.getString("id")
            // Example: state "firing" with a 300 s reminder interval is added; "snoozed" with
            // interval 0, or any other state, is removed.
            val needsAttention = listOf("firing", "snoozed").contains(alert.optString("state")) &&
                alert.optInt("reminder_interval_seconds") > 0
            if (needsAttention) {
                roster.put(id, true)
            } else {
                roster.remove(id)
            }
            data.put("attention_roster", roster)
        }
        refresh(context)
    }

    internal fun forget(context: Context, accountId: String, alertId: String) {
        Store(context, accountId).update {
            it.optJSONObject("alerts")?.remove(alertId)
            it.optJSONObject("notification_roster")?.remove(alertId)
            it.optJSONObject("attention_roster")?.remove(alertId)
        }
        // The notification is cancelled by tag "$accountId:$alertId" and id 1, then the summary
        // and the alarm are recomputed.
        context.getSystemService(NotificationManager::class.java).cancel("$accountId:$alertId", 1)
        NotificationSummary.refresh(context)
        refresh(context)
    }

    fun refresh(context: Context) {
        // While one refresh is queued, further calls return at once; the flag is cleared once a
        // decision has been made.
        if (!refreshQueued.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        handler.post {
            val current = service?.takeUnless { it.stopping }
            if (current != null) {
                refreshQueued.set(false)
                current.requestReconcile()
                return@post
            }
            recoveryScope.launch {
                try {
                    // Store reads run on IO. The `finally` clears the flag even on an early return
                    // or an exception.
                    if (targets(appContext).isEmpty() && pendingActionCount(Accounts(appContext).data()) <= 0) {
                        return@launch
                    }
                } finally {
                    refreshQueued.set(false)
                }
                handler.post {
                    // A service may have started during the IO check, so a live one is asked to
                    // reconcile instead of starting another.
                    service?.takeUnless { it.stopping }?.requestReconcile()?.let { return@post }
                    try {
                        ContextCompat.startForegroundService(
                            appContext,
                            Intent(appContext, AttentionService::class.java),
                        )
                    } catch (e: IllegalStateException) {
                        status.value = AttentionStatus(
                            message = "Android запретил запуск тревоги. Откройте Brinenia и разрешите работу в фоне.",
                        )
                    }
                }
            }
        }
    }
}
