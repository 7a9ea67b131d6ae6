/*
 * Chooses how each stored account receives messages and reports the outcome through
 * ConnectionState. startDelivery splits logged-in, enabled accounts by their "mode". Websocket
 * accounts share one foreground DeliveryService. FCM accounts get a Firebase token, save it in
 * their Store and send it through updateDiagnostics. updateDiagnostics first tries
 * refreshEndpoints, which rewrites the stored "endpoints" from the server's peering status, then
 * PATCHes /device with mode, token and diagnostics.
 */
package com.brinenia.app

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

suspend fun refreshEndpoints(context: Context, accountId: String) {
    val api = Api(context, accountId)
    // If the status has no "peering" object, the stored endpoints are left untouched.
    val peering = api.obj("/status").optJSONObject("peering") ?: return
    val endpoints = JSONArray()
    // Disabled peering stores an empty array, which clears earlier endpoints; URLs that
    // canonicalServer maps to null are skipped.
    if (peering.optBoolean("enabled")) (peering.optJSONArray("sites") ?: JSONArray()).let { sites ->
        for (index in 0 until sites.length()) canonicalServer(sites.getJSONObject(index).optString("url"))?.let(endpoints::put)
    }
    api.store.update { it.put("endpoints", endpoints) }
}

suspend fun updateDiagnostics(context: Context, accountId: String) {
    val store = Store(context, accountId)
    // Endpoint refresh is best-effort; diagnostics are sent even if it fails.
    runCatching { refreshEndpoints(context, accountId) }
    val api = Api(context, accountId)
    val body = JSONObject()
        .put("mode", store.string("mode", "websocket"))
        .put("push_token", store.string("push_token"))
        .put("diagnostics", Notices.diagnostics(context, accountId))
    api.obj("/device", body, "PATCH")
}

fun startDelivery(context: Context) {
    DeliveryRecovery.schedule(context)
    val stores = Accounts(context).ids().map { Store(context, it) }
    // Only logged-in accounts whose data has "enabled" true are active; each other account gets a
    // status text.
    val active = stores.filter(Store::loggedIn).filterTo(mutableListOf()) { it.data().optBoolean("enabled") }
    stores.filterNot { it in active }.forEach {
        ConnectionState.set(it.accountId, if (it.loggedIn()) "Отключено" else "Подключите компанию заново")
    }
    // An unset mode counts as websocket here, so the one service runs while any active account
    // uses it and is stopped otherwise.
    val websocket = active.any { it.string("mode", "websocket") == "websocket" }
    if (websocket) {
        try {
            ContextCompat.startForegroundService(context, Intent(context, DeliveryService::class.java))
        } catch (error: IllegalStateException) {
            active.filter { it.string("mode", "websocket") == "websocket" }.forEach {
                ConnectionState.set(it.accountId, "Android запретил фоновый запуск · откройте приложение")
            }
            Log.w("BrineniaDelivery", "Foreground delivery start restricted", error)
        }
    } else context.stopService(Intent(context, DeliveryService::class.java))
    // This check has no default, so only an explicit "fcm" mode selects this path.
    val fcm = active.filter { it.string("mode") == "fcm" }
    if (fcm.isEmpty()) return
    if (FirebaseApp.getApps(context).isEmpty()) {
        fcm.forEach { ConnectionState.set(it.accountId, "FCM не настроен в APK") }
        return
    }
    FirebaseMessaging.getInstance().isAutoInitEnabled = true
    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
        fcm.forEach { account ->
            account.update { it.put("push_token", token) }
            // Each account reports in its own IO coroutine, so one failed server call does not
            // affect the others' status.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    updateDiagnostics(context, account.accountId)
                }.onSuccess {
                    ConnectionState.set(account.accountId, "FCM подключён")
                }.onFailure {
                    ConnectionState.set(account.accountId, "FCM: нет связи с сервером")
                }
            }
        }
    }.addOnFailureListener { error -> fcm.forEach { ConnectionState.set(it.accountId, "FCM: ${error.message}") } }
}
