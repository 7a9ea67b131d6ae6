/*
 * Runs a foreground service that keeps one websocket per account that is logged in, enabled and in
 * websocket mode. sync compares the wanted accounts and tokens with the running connection jobs,
 * cancels the stale ones and launches connect for new ones. Each connect loops over the account's
 * endpoints with backoff, and calls sync again when its loop ends. Incoming messages, and the
 * catch-up fetch after each open, go through receive. receive hands deliveries to
 * DeliveryProcessor and flushes them, and it turns a 401 or 403 into lost, which ends the session.
 */
package com.brinenia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** The websocket mode: keeps each enabled websocket account connected and hands on its deliveries. */
class DeliveryService : Service() {
    /**
     * SupervisorJob keeps one account's failed coroutine from cancelling the others. All of them
     * run on IO and end with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps an account id to the token its job was started with and to that job. It is read and
     * written only inside the synchronized sync.
     */
    private val connections = mutableMapOf<String, Pair<String, Job>>()
    /**
     * A concurrent map, since the connect loops, lost and onDestroy reach it from different
     * threads.
     */
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    /**
     * Reuses Api.client's setup but adds 30-second pings, so a dead connection is detected and
     * ends in onFailure.
     */
    private val client by lazy { Api.client.newBuilder().pingInterval(30, TimeUnit.SECONDS).build() }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("delivery", "Доставка алертов", NotificationManager.IMPORTANCE_MIN))
        // The service enters the foreground in onCreate, before any sync, using a
        // minimum-importance channel for its ongoing notice.
        startForeground(7103, NotificationCompat.Builder(this, "delivery").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Brinenia на связи").setContentText("Алерты приходят по прямому соединению").setOngoing(true).build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sync()
        // START_STICKY asks Android to recreate a killed service, and its restart runs sync again.
        return START_STICKY
    }

    /** Connects the accounts that need it and drops the ones that no longer do; stops when none is left. */
    @Synchronized
    private fun sync() {
        // An account with no stored mode counts as websocket mode.
        val wanted = Accounts(this).ids().map { Store(this, it) }
            .filter { it.loggedIn() && it.boolean("enabled") && it.string("mode", "websocket") == "websocket" }
            .associate { it.accountId to it.string("token") }
        for ((id, connection) in connections.toMap()) {
            // A connection is kept only while its token is unchanged and its job is active.
            // Otherwise it is cancelled and removed, then relaunched below if the account is still
            // wanted. For example, a token changing from t1 to t2 cancels the t1 job and starts a
            // new one with t2.
            if (wanted[id] == connection.first && connection.second.isActive) continue
            connection.second.cancel()
            sockets.remove(id)?.cancel()
            connections.remove(id)
        }
        // When connect returns, its job calls sync, so an account that is no longer wanted is
        // dropped.
        for ((id, token) in wanted) if (id !in connections) connections[id] = token to scope.launch { connect(id); sync() }
        // With nothing left to connect, the service stops itself.
        if (wanted.isEmpty()) stopSelf()
    }

    private suspend fun connect(accountId: String) {
        val context: Context = this
        // attempt picks the endpoint round-robin and sets the backoff. It resets to 0 on each
        // successful open.
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            val store = Store(context, accountId)
            // Logging out or disabling delivery ends the loop at its next pass.
            if (!store.loggedIn() || !store.boolean("enabled")) return
            // A failed endpoint refresh is ignored, and the stored list is used instead.
            runCatching { refreshEndpoints(context, accountId) }
            // With no endpoints at all, the loop ends without retrying.
            val servers = endpointsOf(store).ifEmpty { return }
            // For example, with three servers, attempts 0, 1, 2 and 3 try servers 0, 1, 2 and 0.
            val server = servers[attempt % servers.size]
            ConnectionState.set(accountId, "Подключение…")
            val ended = CompletableDeferred<String>()
            val request = Request.Builder().url("$server/v1/stream").header("Authorization", "Bearer ${store.string("token")}").build()
            val socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    attempt = 0
                    ConnectionState.set(accountId, "На связи")
                    DeliveryRecovery.event(context, accountId, "websocket_connected", server)
                    // Each open fetches the deliveries missed while the socket was down.
                    scope.launch { catchUp(accountId) }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each message is processed in its own coroutine on IO, so messages can be
                    // handled concurrently and out of order.
                    scope.launch { receive(accountId) { DeliveryProcessor.process(context, accountId, JSONObject(text)) } }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with a normal close and wakes the connect loop.
                    webSocket.close(1000, null)
                    ended.complete("closed $code $reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A 401 or 403 on the handshake ends the session before the loop's login check
                    // runs.
                    if (response?.code == 401 || response?.code == 403) lost(accountId)
                    ended.complete(t.message ?: t.javaClass.simpleName)
                }
            })
            // Stored so that lost and onDestroy can cancel this socket from outside the loop.
            sockets[accountId] = socket
            try {
                // Suspends until the socket closes or fails. The reason is logged as
                // websocket_failed even for a normal close. The socket is cancelled on every exit,
                // including coroutine cancellation.
                DeliveryRecovery.event(context, accountId, "websocket_failed", ended.await())
            } finally {
                socket.cancel()
            }
            // A lost session stops the loop instead of retrying.
            if (!Store(context, accountId).loggedIn()) return
            // The wait doubles from 2 seconds and is capped at 60: attempt 1 waits 2, attempt 5
            // waits 32, and attempt 6 or later waits 60.
            attempt++
            val wait = minOf(60, 1 shl minOf(attempt, 6))
            ConnectionState.set(accountId, "Нет связи · повтор через $wait с")
            delay(wait * 1000L)
        }
    }

    /** Fetches what the websocket missed while it was down. */
    private suspend fun catchUp(accountId: String) = receive(accountId) {
        // The /deliveries reply is recorded as an HTTP receipt before each delivery is processed.
        // Notifications that failed earlier are then retried.
        val deliveries = Api(this, accountId).list("/deliveries")
        DeliveryRecovery.httpReceived(this, accountId)
        for (delivery in deliveries) DeliveryProcessor.process(this, accountId, delivery)
        DeliveryProcessor.retryNotifications(this, accountId)
    }

    /**
     * The flush runs only after block succeeds. A 401 or 403 ends the session, and every other
     * error becomes an https_failed event.
     */
    private suspend fun receive(accountId: String, block: suspend () -> Unit) {
        try {
            block()
            DeliveryProcessor.flush(this, accountId)
        } catch (e: ApiException) {
            if (e.status == 401 || e.status == 403) lost(accountId)
            else DeliveryRecovery.event(this, accountId, "https_failed", e.message.orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DeliveryRecovery.event(this, accountId, "https_failed", e.message.orEmpty())
        }
    }

    /** The server refused this phone's token: the session is over until it is paired again. */
    private fun lost(accountId: String) {
        // The store is written first, so the connect loop's login check sees the session as gone
        // and stops.
        Store(this, accountId).update { remove("token"); put("enabled", false) }
        Accounts(this).changed()
        ConnectionState.set(accountId, "Подключите компанию заново")
        sockets.remove(accountId)?.cancel()
    }

    override fun onDestroy() {
        // Stops every connect loop and cancels every socket still in the map.
        scope.cancel()
        sockets.values.forEach { it.cancel() }
        super.onDestroy()
    }
}
