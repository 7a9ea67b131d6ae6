/*
 * Keeps a per-account roster of firing alerts and shows them as one grouped summary notification.
 * record adds or removes an alert's roster entry in the account store, then calls refresh. refresh
 * rebuilds the list from every enabled account that has a token, sorts it by severity, and then
 * posts or cancels the summary. The singleton's last post time and its one queued delayed refresh
 * throttle silent reposts. The time and level of the last sound are saved in account data so
 * mayPlaySound can limit repeated sounds.
 */
package com.brinenia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.app.NotificationManager

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * One fixed id with a null tag, so notify, cancel and the lookup of the posted summary all address
 * the same notification.
 */
const val SUMMARY_ID = 7101

const val ALERT_GROUP = "brinenia.awaiting_ack"

const val SOUND_WINDOW_MS = 30_000L

/**
 * Sound is allowed if none has played yet, if the clock went back, once 30 s have passed, or if
 * the new level outranks the last one (lower is more severe); e.g. a warning (1) at t=0 followed
 * by a critical (0) at 10 s sounds, but a second warning at 10 s does not.
 */
fun mayPlaySound(
    now: Long,
    last: Long,
    level: Int,
    lastLevel: Int
) = last == 0L || now < last ||
    now - last >= SOUND_WINDOW_MS || level < lastLevel

object NotificationSummary {
    /**
     * Runs the delayed refresh on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var lastPost = 0L
    /**
     * At most one delayed refresh is queued; it is cleared when it runs, when a post happens, or
     * when the summary is cancelled.
     */
    private var pendingRefresh: Runnable? = null

    @Synchronized
    fun record(
        context: Context,
        accountId: String,
        alert: JSONObject,
        requestedChannel: String?
    ) {
        // A firing alert's channel comes from notification_severity, then severity, then "info";
        // any other state drops the entry.
        Store(context, accountId).update { root ->
            val roster = root.optJSONObject("notification_roster") ?: JSONObject()
            val id = alert.getString("id")
            if (alert.optString("state") == "firing") {
                roster.put(id, JSONObject()
                    .put("title", alert.optString("title"))
                    .put("revision", alert.optLong("revision"))
                    .put(
                        "channel",
                        alert.optString("notification_severity")
                            .ifEmpty { alert.optString("severity", "info") }
                    ))
            } else roster.remove(id)
            root.put("notification_roster", roster)
        }
        // Called after the update block, so the rebuilt list reflects this alert.
        refresh(context, requestedChannel)
    }

    @Synchronized
    fun refresh(context: Context, requestedChannel: String? = null) {
        data class Item(
            val account: String,
            val alert: String,
            val label: String,
            val title: String,
            val channel: String
        )

        val manager = context.getSystemService(NotificationManager::class.java)
        val accounts = Accounts(context)
        val root = accounts.data()
        val accountList = root.getJSONObject("accounts")
        val items = mutableListOf<Item>()
        for (name in accountList.keys()) {
            val account = accountList.getJSONObject(name)
            if (!account.optBoolean("enabled") || account.optString("token").isEmpty()) continue
            val roster = account.optJSONObject("notification_roster") ?: continue
            val alerts = account.optJSONObject("alerts")
            for (alertId in roster.keys()) {
                val notification = roster.getJSONObject(alertId)
                val alert = alerts?.optJSONObject(alertId)
                // An entry is dropped only when alert data exists, is at least as new, and is not
                // firing; e.g. roster revision 5 against resolved revision 6 is dropped, but
                // against resolved revision 4 it stays.
                if (
                    alert != null &&
                    alert.optLong("revision") >= notification.optLong("revision") &&
                    alert.optString("state") != "firing"
                ) continue
                val channel = notification.optString("channel", "info")
                if (!Notices.permitted(context, channel)) continue
                val label = account.optString("alias").ifEmpty { account.optString("server") }
                val title = notification.optString("title")
                items += Item(
                    name, alertId, label, title, channel
                )
            }
        }
        if (items.size > 1) {
            // A stable sort puts critical first, then warning, then all others, keeping iteration
            // order within a rank; the first item sets the default channel and the tap target.
            items.sortBy { item -> item.channel.rank() }
        }
        if (items.isEmpty()) {
            pendingRefresh?.let(handler::removeCallbacks)
            pendingRefresh = null
            manager.cancel(SUMMARY_ID)
            return
        }
        val now = System.currentTimeMillis()
        // Only a requested critical or warning overrides the top item's channel, and only these
        // requests may sound.
        val channel = if (requestedChannel in listOf("critical", "warning"))
            requestedChannel!! else items.first().channel
        val playSound = requestedChannel in listOf("critical", "warning") &&
            Notices.permitted(context, channel) && mayPlaySound(
            now, root.optLong("notification_sound_at"), channel.rank(),
            root.optInt("notification_sound_level", 2)
        )
        val headline = if (items.size == 1) "1 алерт ждёт ACK"
            else "${items.size} алертов ждут ACK"
        val elapsed = SystemClock.elapsedRealtime()
        // Silent updates arriving within 500 ms of the last post are coalesced into one delayed refresh
        if (!playSound && elapsed - lastPost < 500L) {
            if (pendingRefresh == null) {
                val app = context.applicationContext
                val later = Runnable {
                    synchronized(this) {
                        pendingRefresh = null
                        refresh(app)
                    }
                }
                // The delay is whatever remains of the 500 ms; e.g. a post 200 ms ago gives 300
                // ms. The queued refresh passes no requested channel, so it is always silent.
                handler.postDelayed(later, 500 - (elapsed - lastPost))
                pendingRefresh = later
            }
            return
        }
        pendingRefresh?.let(handler::removeCallbacks)
        pendingRefresh = null
        // One account shows its alias or server label; several show a count.
        val companyCount = items.map(Item::account).distinct().size
        val company = if (companyCount == 1) items.first().label
            else "Компаний: $companyCount"
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(headline)
            .setSummaryText(company)
        // At most six lines are listed, while setNumber still carries the full count.
        items.take(6).forEach { item ->
            style.addLine("${item.label} · ${item.title}")
        }
        val first = items.first()
        val previous = manager.activeNotifications.firstOrNull {
            it.id == SUMMARY_ID && it.tag == null
        }
        val existing = previous?.notification
            ?.let { manager.getNotificationChannel(it.channelId) }
        // A silent update keeps the channel of the posted summary unless that channel was disabled
        val placementChannel = if (!playSound && previous != null &&
            (existing == null || existing.importance != NotificationManager.IMPORTANCE_NONE))
            previous.notification.channelId
        else NotificationSounds.channelId(context, channel)
        // GROUP_ALERT_SUMMARY lets only this summary alert for the group. Silent posts alert only
        // once, and a silent first post is fully silent. The public version hides alert titles.
        val notification = NotificationCompat.Builder(
            context,
            placementChannel
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(headline)
            .setContentText(company)
            .setStyle(style)
            .setNumber(items.size)
            .setGroup(ALERT_GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(
                NotificationCompat.GROUP_ALERT_SUMMARY
            )
            .setOnlyAlertOnce(!playSound)
            .setSilent(!playSound && previous == null)
            .setContentIntent(Notices.openIntent(context, first.alert, first.account))
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationCompat.Builder(
                context,
                NotificationSounds.channelId(context, channel)
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Brinenia")
                .setContentText("Есть алерты, ожидающие реакции")
                .build())
            .build()
        manager.notify(SUMMARY_ID, notification)
        // Updated only after a real post; coalesced and cancelled paths leave it unchanged.
        lastPost = elapsed
        // Saved only when sound was allowed, feeding the next mayPlaySound check.
        if (playSound) accounts.update { state ->
            state.put("notification_sound_at", now)
                .put("notification_sound_level", channel.rank())
        }
    }

    /**
     * Lower is more severe; unknown or empty channels rank 2, like "info".
     */
    private fun String.rank() = when (this) {
        "critical" -> 0
        "warning" -> 1
        else -> 2
    }
}
