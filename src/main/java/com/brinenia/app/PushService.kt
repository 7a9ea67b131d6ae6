/*
 * Handles push callbacks for all stored accounts. A new token goes concurrently to each logged-in
 * account in "fcm" mode. A message names a delivery, which one matching account fetches, processes
 * and flushes.
 */
package com.brinenia.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = runBlocking {
        // supervisorScope keeps one account's failure from cancelling the others, and runBlocking
        // waits for all of them.
        supervisorScope {
            Accounts(this@PushService).ids().forEach { accountId ->
                launch {
                    val store = Store(this@PushService, accountId)
                    if (!store.loggedIn() || store.string("mode") != "fcm") return@launch
                    store.update { put("push_token", token) }
                    runCatching { updateDiagnostics(this@PushService, accountId) }
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val deliveryId = message.data["delivery_id"] ?: return
        // Allows only 1 to 100 letters, digits, underscores or hyphens, so the id stays one path
        // segment in the request below.
        if (!Regex("[A-Za-z0-9_-]{1,100}").matches(deliveryId)) return
        val accounts = Accounts(this).ids().map { Store(this, it) }
            .filter { it.loggedIn() && it.data().optBoolean("enabled") && it.string("mode") == "fcm" }
        val deviceId = message.data["device_id"]
        // Without device_id, exactly one eligible account must exist; zero or several matches drop
        // the message.
        val session = (if (deviceId != null) accounts.singleOrNull { it.string("device_id") == deviceId } else accounts.singleOrNull())
            ?: return
        // Errors are swallowed and the work gives up after 20 seconds, so the callback always
        // returns.
        runBlocking { withTimeoutOrNull(20_000) {
            runCatching {
                DeliveryProcessor.process(this@PushService, session.accountId, Api(this@PushService, session.accountId).obj("/deliveries/$deliveryId"))
                DeliveryProcessor.flush(this@PushService, session.accountId)
            }
        } }
    }
}
