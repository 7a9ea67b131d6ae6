// Stand-in that replaces the company's alerting server (not the real product), for tests and the
// start command: a small in-memory server speaking the API the app calls, over HTTPS.
package com.brinenia.stub

import java.net.InetAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An answer other than 2xx: [status] with `{"error": message}`. */
class StubError(val status: Int, message: String) : Exception(message)

class StubServer(private val port: Int = 0) {
    private val lock = Any()
    private val random = SecureRandom()
    private val sites = LinkedHashMap<String, MockWebServer>()
    private val alerts = LinkedHashMap<String, JSONObject>()
    private val timelines = HashMap<String, MutableList<JSONObject>>()
    private val devices = LinkedHashMap<String, Device>()
    private val deliveryList = mutableListOf<Delivery>()
    private val receiptList = mutableListOf<JSONObject>()
    private val codes = HashMap<String, PairCode>()
    private var release: Release? = null

    val workspaceId = "wsp_" + hex(12)
    val alias = "Brinenia Demo"
    val users: List<JSONObject> = listOf("Анна Дежурная", "Борис Сменный", "Вера Резервная")
        .map { JSONObject().put("id", "usr_" + hex(8)).put("name", it) }
    val sources: List<JSONObject> = listOf("Grafana" to "generic", "Alertmanager prod" to "alertmanager")
        .map { (name, kind) -> JSONObject().put("id", "src_" + hex(8)).put("name", name).put("kind", kind) }
    val rules: List<JSONObject> = listOf(
        rule("Критичное в production", "critical", "production", "repeat", 300, listOf(0, 1), listOf(2), 600, "", ""),
        rule("Staging", "", "staging", "severity", 180, listOf(0), emptyList(), 900, "23:00", "08:00"),
    )

    private class Device(val id: String, val userId: String, val token: String, val name: String, val createdAt: String) {
        var mode = "websocket"; var pushToken = ""; var diagnostics = JSONObject(); var revoked = false
        var socket: WebSocket? = null
        fun json() = JSONObject().put("id", id).put("user_id", userId).put("name", name).put("mode", mode)
            .put("push_token", pushToken).put("diagnostics", JSONObject(diagnostics.toString()))
            .put("revoked", revoked).put("created_at", createdAt)
    }
    private class Delivery(val id: String, val deviceId: String, val alertId: String, val revision: Long, val alert: JSONObject, val audible: Boolean) {
        var superseded = false
        fun json() = JSONObject().put("id", id).put("revision", revision).put("alert", JSONObject(alert.toString()))
            .put("audible", audible).put("superseded", superseded)
    }
    private class PairCode(val userId: String, val expires: Instant) { var used = false }
    private class Release(val meta: JSONObject, val apk: ByteArray)

    private fun rule(name: String, severity: String, environment: String, mode: String, interval: Int, to: List<Int>, backup: List<Int>, ackTimeout: Int, quietStart: String, quietEnd: String) =
        JSONObject().put("id", "rul_" + hex(8)).put("name", name)
            .put("match", JSONObject().put("severity", severity).put("service", "").put("environment", environment))
            .put("reminder_mode", mode).put("remind", mode != "off").put("reminder_interval_seconds", interval)
            .put("recipient_ids", JSONArray(to.map { users[it].getString("id") }))
            .put("backup_ids", JSONArray(backup.map { users[it].getString("id") }))
            .put("ack_timeout_seconds", ackTimeout).put("quiet_start", quietStart).put("quiet_end", quietEnd)

    // ---- lifecycle ----

    val url: String get() = synchronized(lock) { sites.keys.firstOrNull() } ?: error("StubServer is not started")

    fun start() {
        StubTls.trustThisMachine()
        listen(port)
    }

    /** Another HTTPS listener on the same state (a second site for peering); returns its url. */
    fun addSite(): String = listen(0)

    /** Stops one listener, as if that site went down. */
    fun stopSite(url: String) {
        val server = synchronized(lock) { sites.remove(url) } ?: return
        server.shutdown()
    }

    /** While true, every site drops each connection at once and its websockets close, as if the network were down. */
    @Volatile var unreachable = false
        set(value) {
            field = value
            if (value) synchronized(lock) { devices.values.forEach { it.socket?.close(1001, "Нет сети"); it.socket = null } }
        }

    fun shutdown() {
        val all = synchronized(lock) {
            devices.values.forEach { it.socket?.close(1001, "Сервер остановлен"); it.socket = null }
            sites.values.toList().also { sites.clear() }
        }
        all.forEach { it.shutdown() }
    }

    private fun listen(port: Int): String {
        val server = MockWebServer()
        server.useHttps(StubTls.serverCertificates.sslSocketFactory(), false)
        server.dispatcher = router
        server.start(InetAddress.getByName("localhost"), port)
        val url = "https://localhost:${server.port}"
        synchronized(lock) { sites[url] = server }
        return url
    }

    // ---- pairing ----

    fun issueCode(userId: String = users[0].getString("id"), ttlSeconds: Long = 600): String = synchronized(lock) {
        require(users.any { it.getString("id") == userId }) { "unknown user $userId" }
        ("pair_" + hex(36)).also { codes[it] = PairCode(userId, Instant.now().plusSeconds(ttlSeconds)) }
    }

    fun pairLink(code: String) = "brinenia://pair?server=" + URLEncoder.encode(url, "UTF-8") + "&code=" + code

    private fun pair(body: JSONObject): JSONObject {
        val code = body.optString("code").trim()
        if (code.isEmpty()) throw StubError(400, "Введите код подключения")
        val pairCode = codes[code]
        if (pairCode == null || pairCode.used || pairCode.expires.isBefore(Instant.now())) throw StubError(400, "Код недействителен или срок его действия истёк")
        pairCode.used = true
        val device = Device("dev_" + hex(12), pairCode.userId, "tok_" + hex(40), body.optString("name").trim().ifEmpty { "Android" }, now())
        devices[device.id] = device
        return JSONObject().put("token", device.token).put("device_id", device.id).put("user_id", device.userId)
            .put("workspace_id", workspaceId).put("alias", alias).put("mode", "websocket")
    }

    // ---- alerts ----

    /** Takes one event from a monitoring source (the generic webhook) and answers the alert it made or changed. */
    fun raise(json: JSONObject): JSONObject = synchronized(lock) { copy(raiseLocked(json)) }

    private fun raiseLocked(json: JSONObject): JSONObject {
        val title = json.optString("title").trim()
        val service = json.optString("service")
        val status = json.optString("status").ifEmpty { "firing" }
        if (status != "firing" && status != "resolved") throw StubError(400, "Неизвестный статус события")
        val fingerprint = json.optString("fingerprint").ifEmpty { "$title|$service" }
        val open = alerts.values.lastOrNull { it.getString("fingerprint") == fingerprint && it.getString("state") != "resolved" }
        val sourceName = json.optString("source").let { s -> sources.firstOrNull { it.getString("id") == s || it.getString("name") == s }?.getString("name") ?: s.ifEmpty { sources[0].getString("name") } }
        val now = now()
        if (status == "resolved") {
            open ?: throw StubError(404, "Алерт не найден")
            open.put("state", "resolved").put("last_seen", now).put("snooze_until", JSONObject.NULL).put("next_reminder_at", JSONObject.NULL)
            return change(open, "resolved", sourceName, "Источник сообщил о восстановлении", false)
        }
        if (open != null) {
            open.put("count", open.getInt("count") + 1).put("last_seen", now)
            val firing = open.getString("state") == "firing"
            if (firing) scheduleReminder(open)
            return change(open, "deduplicated", sourceName, "Повтор №" + open.getInt("count"), firing)
        }
        if (title.isEmpty()) throw StubError(400, "Укажите заголовок алерта")
        val severity = json.optString("severity").ifEmpty { "warning" }
        if (severity !in listOf("critical", "warning", "info")) throw StubError(400, "Неизвестная важность: $severity")
        val environment = json.optString("environment")
        val fields = mapOf("severity" to severity, "service" to service, "environment" to environment)
        val rule = rules.firstOrNull { r -> fields.all { (key, value) -> r.getJSONObject("match").optString(key).let { it.isEmpty() || it == value } } }
        val recipients = json.optJSONArray("recipients")?.takeIf { it.length() > 0 }
            ?: rule?.getJSONArray("recipient_ids") ?: JSONArray(users.map { it.getString("id") })
        val interval = if (json.has("reminder_interval_seconds")) json.optInt("reminder_interval_seconds") else when (rule?.getString("reminder_mode")) {
            "repeat" -> rule.getInt("reminder_interval_seconds")
            "severity" -> if (severity == "critical") rule.getInt("reminder_interval_seconds") else 0
            else -> 0
        }
        val alert = JSONObject().put("id", "alt_" + hex(12)).put("title", title).put("description", json.optString("description"))
            .put("service", service).put("environment", environment).put("severity", severity).put("notification_severity", severity)
            .put("state", "firing").put("revision", 1).put("count", 1).put("starts_at", now).put("last_seen", now)
            .put("snooze_until", JSONObject.NULL).put("next_reminder_at", JSONObject.NULL).put("reminder_interval_seconds", interval)
            .put("assignee_id", "").put("acked_name", "").put("recipients", JSONArray(recipients.toString()))
            .put("source_name", sourceName).put("links", json.optJSONObject("links") ?: JSONObject())
            .put("fingerprint", fingerprint).put("labels", json.optJSONObject("labels") ?: JSONObject())
        scheduleReminder(alert)
        alerts[alert.getString("id")] = alert
        return change(alert, "accepted", sourceName, severity, true, bump = false)
    }

    private fun scheduleReminder(alert: JSONObject) {
        val interval = alert.getLong("reminder_interval_seconds")
        alert.put("next_reminder_at", if (interval > 0 && alert.getString("state") == "firing") now(interval) else JSONObject.NULL)
    }

    private fun act(device: Device, id: String, body: JSONObject): JSONObject {
        val alert = alerts[id] ?: throw StubError(404, "Алерт не найден")
        val state = alert.getString("state")
        if (state == "resolved") throw StubError(409, "Алерт уже закрыт")
        val action = body.optString("action")
        val userName = userName(device.userId)
        when (action) {
            "ack" -> {
                if (state == "acknowledged") throw StubError(409, "Алерт уже подтверждён")
                alert.put("state", "acknowledged").put("acked_name", userName).put("snooze_until", JSONObject.NULL).put("next_reminder_at", JSONObject.NULL)
                if (alert.getString("assignee_id").isEmpty()) alert.put("assignee_id", device.userId)
            }
            "snooze" -> {
                val minutes = body.optInt("minutes")
                if (minutes !in 1..10080) throw StubError(400, "Пауза должна быть от 1 минуты до 7 дней")
                alert.put("state", "snoozed").put("snooze_until", now(minutes * 60L)).put("next_reminder_at", JSONObject.NULL)
            }
            "resolve" -> alert.put("state", "resolved").put("snooze_until", JSONObject.NULL).put("next_reminder_at", JSONObject.NULL)
            "assign" -> {
                val assignee = body.optString("assignee_id")
                if (users.none { it.getString("id") == assignee }) throw StubError(400, "Неизвестный пользователь")
                alert.put("assignee_id", assignee)
            }
            else -> throw StubError(400, "Неизвестное действие")
        }
        return change(alert, "acted", userName, action, false)
    }

    /** Records one change of [alert] (bumping its revision) and delivers it to every recipient device. */
    private fun change(alert: JSONObject, kind: String, actor: String, detail: String, audible: Boolean, bump: Boolean = true): JSONObject {
        if (bump) alert.put("revision", alert.getLong("revision") + 1)
        val id = alert.getString("id")
        val revision = alert.getLong("revision")
        log(id, kind, actor, detail, revision)
        val recipients = alert.getJSONArray("recipients").let { array -> (0 until array.length()).map(array::getString) }
        for (device in devices.values) {
            if (device.revoked || recipients.isNotEmpty() && device.userId !in recipients) continue
            deliveryList.filter { it.deviceId == device.id && it.alertId == id && !hasReceipt(it.id, "received") }.forEach { it.superseded = true }
            val delivery = Delivery("dlv_" + hex(16), device.id, id, revision, copy(alert), audible)
            deliveryList += delivery
            log(id, "queued", "Brinenia", device.name, revision)
            if (device.socket?.send(delivery.json().toString()) == true) log(id, "dispatched", "Brinenia", device.name, revision)
        }
        return alert
    }

    private fun log(alertId: String, kind: String, actor: String, detail: String, revision: Long) {
        timelines.getOrPut(alertId) { mutableListOf() } += JSONObject().put("kind", kind).put("actor", actor)
            .put("detail", detail).put("created_at", now()).put("revision", revision)
    }

    private fun receipt(device: Device, body: JSONObject): JSONObject {
        val kind = body.optString("kind")
        if (kind != "received" && kind != "displayed") throw StubError(400, "Неизвестный тип квитанции")
        val delivery = deliveryList.firstOrNull { it.id == body.optString("delivery_id") && it.deviceId == device.id }
            ?: throw StubError(404, "Доставка не найдена")
        if (!hasReceipt(delivery.id, kind)) {
            receiptList += JSONObject().put("delivery_id", delivery.id).put("kind", kind).put("device_id", device.id)
            log(delivery.alertId, kind, userName(device.userId), device.name, delivery.revision)
        }
        return JSONObject()
    }

    private fun hasReceipt(deliveryId: String, kind: String) = receiptList.any { it.getString("delivery_id") == deliveryId && it.getString("kind") == kind }

    // ---- update feed ----

    fun publishRelease(version: String, versionCode: Long, apk: ByteArray, packageName: String = "com.brinenia.app") = synchronized(lock) {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        release = Release(JSONObject().put("package_name", packageName).put("version", version).put("version_code", versionCode)
            .put("sha256", sha).put("size", apk.size), apk)
    }

    // ---- inspection for tests ----

    fun alert(id: String): JSONObject? = synchronized(lock) { alerts[id]?.let(::copy) }
    fun timeline(id: String): List<JSONObject> = synchronized(lock) { timelines[id].orEmpty().map(::copy) }
    fun device(id: String): JSONObject? = synchronized(lock) { devices[id]?.let { it.json().put("token", it.token) } }
    val receipts: List<JSONObject> get() = synchronized(lock) { receiptList.map(::copy) }
    fun deliveries(deviceId: String): List<JSONObject> = synchronized(lock) { deliveryList.filter { it.deviceId == deviceId }.map { it.json() } }
    fun connectedDevices(): Set<String> = synchronized(lock) { devices.values.filter { it.socket != null }.map { it.id }.toSet() }

    // ---- HTTP ----

    private val router = object : Dispatcher() {
        // While unreachable, new connections close at once and open ones with their next request.
        override fun peek(): MockResponse = MockResponse().setSocketPolicy(if (unreachable) SocketPolicy.DISCONNECT_AT_START else SocketPolicy.KEEP_OPEN)

        override fun dispatch(request: RecordedRequest): MockResponse = if (unreachable) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else try {
            synchronized(lock) {
                // MockWebServer keeps every request for takeRequest(); nobody reads them here, so drop them.
                sites.values.forEach { while (it.takeRequest(0, TimeUnit.SECONDS) != null) Unit }
                route(request)
            }
        } catch (e: StubError) {
            answer(e.status, JSONObject().put("error", e.message))
        } catch (e: JSONException) {
            answer(400, JSONObject().put("error", "Некорректный JSON"))
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        val requestUrl = request.requestUrl
        val path = requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        val text = request.body.readUtf8()
        val body by lazy { JSONObject(text.ifBlank { "{}" }) }
        val me by lazy {
            val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
            devices.values.firstOrNull { it.token == token && token.isNotEmpty() && !it.revoked } ?: throw StubError(401, "Сессия недействительна")
        }
        val p = path.removePrefix("/v1")
        val s = p.trim('/').split('/')
        val get = method == "GET"
        val post = method == "POST"
        return when {
            get && path == "/downloads/latest.json" -> release?.let { r ->
                val site = "https://localhost:" + (requestUrl?.port ?: 443)
                ok(copy(r.meta).put("apk_url", "$site/downloads/brinenia-${r.meta.getString("version")}.apk"))
            } ?: throw StubError(404, "Обновлений нет")
            get && release != null && path == "/downloads/brinenia-${release!!.meta.getString("version")}.apk" ->
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release!!.apk))
            get && path == "/connect" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><meta charset=utf-8><title>Brinenia</title><p>Откройте эту ссылку на телефоне с приложением Brinenia.")
            !path.startsWith("/v1/") -> throw StubError(404, "Не найдено")
            post && p == "/pair" -> ok(pair(body))
            post && p == "/pairing-codes" -> issueCode(body.optString("user_id").ifEmpty { users[0].getString("id") }
                .also { id -> if (users.none { it.getString("id") == id }) throw StubError(400, "Неизвестный пользователь") })
                .let { ok(JSONObject().put("code", it).put("link", pairLink(it))) }
            post && p == "/webhooks/generic" -> ok(raiseLocked(body))
            get && p == "/status" -> me.let {
                ok(JSONObject().put("peering", JSONObject().put("enabled", sites.size > 1).put("sites", JSONArray(sites.keys.map { JSONObject().put("url", it) }))))
            }
            method == "PATCH" && p == "/device" -> {
                val mode = body.optString("mode", me.mode)
                if (mode != "websocket" && mode != "fcm") throw StubError(400, "Неизвестный режим доставки")
                me.mode = mode
                me.pushToken = body.optString("push_token", me.pushToken)
                body.optJSONObject("diagnostics")?.let { me.diagnostics = it }
                ok(me.json())
            }
            method == "DELETE" && s.size == 2 && s[0] == "devices" -> {
                if (s[1] != me.id) throw StubError(404, "Устройство не найдено")
                me.revoked = true
                me.socket?.close(1000, "Устройство отключено")
                me.socket = null
                ok(JSONObject())
            }
            get && p == "/alerts" -> me.let {
                val state = requestUrl?.queryParameter("state")
                val limit = requestUrl?.queryParameter("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: Int.MAX_VALUE
                ok(JSONArray(alerts.values.reversed().filter { if (state == null) it.getString("state") != "resolved" else it.getString("state") == state }.take(limit).map(::copy)))
            }
            get && s.size == 2 && s[0] == "alerts" -> me.let {
                val alert = alerts[s[1]] ?: throw StubError(404, "Алерт не найден")
                ok(JSONObject().put("alert", copy(alert)).put("timeline", JSONArray(timelines[s[1]].orEmpty().map(::copy))))
            }
            post && s.size == 3 && s[0] == "alerts" && s[2] == "actions" -> ok(copy(act(me, s[1], body)))
            get && p == "/deliveries" -> ok(JSONArray(deliveryList.filter { it.deviceId == me.id && !it.superseded && !hasReceipt(it.id, "received") }.map { it.json() }))
            get && s.size == 2 && s[0] == "deliveries" -> ok(deliveryList.firstOrNull { it.id == s[1] && it.deviceId == me.id }?.json() ?: throw StubError(404, "Доставка не найдена"))
            post && p == "/receipts" -> ok(receipt(me, body))
            get && p == "/users" -> me.let { ok(JSONArray(users.map(::copy))) }
            get && p == "/sources" -> me.let { ok(JSONArray(sources.map(::copy))) }
            get && p == "/rules" -> me.let { ok(JSONArray(rules.map(::copy))) }
            post && s.size == 3 && s[0] == "sources" && s[2] == "test" -> {
                val user = me.userId
                val source = sources.firstOrNull { it.getString("id") == s[1] } ?: throw StubError(404, "Источник не найден")
                ok(raiseLocked(JSONObject().put("title", "Тестовый алерт · " + source.getString("name")).put("severity", "warning")
                    .put("description", "Проверка доставки на телефон").put("service", "brinenia-test").put("environment", "test")
                    .put("fingerprint", "test_" + hex(16)).put("source", source.getString("id")).put("recipients", JSONArray().put(user))))
            }
            get && p == "/stream" -> MockResponse().withWebSocketUpgrade(Stream(me))
            else -> throw StubError(404, "Не найдено")
        }
    }

    /** One device's websocket: remembered while open, so that new deliveries are sent over it. */
    private inner class Stream(private val device: Device) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (device.revoked) webSocket.close(1000, "Устройство отключено")
                else { device.socket?.takeIf { it !== webSocket }?.close(1000, "Новое подключение"); device.socket = webSocket }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); forget(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        private fun forget(webSocket: WebSocket) { synchronized(lock) { if (device.socket === webSocket) device.socket = null } }
    }

    private fun ok(body: Any) = answer(200, body)
    private fun answer(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun userName(id: String) = users.firstOrNull { it.getString("id") == id }?.getString("name") ?: id
    private fun copy(json: JSONObject) = JSONObject(json.toString())
    private fun now(plusSeconds: Long = 0) = Instant.now().truncatedTo(ChronoUnit.MILLIS).plusSeconds(plusSeconds).toString()
    private fun hex(length: Int) = ByteArray((length + 1) / 2).also(random::nextBytes).joinToString("") { "%02x".format(it) }.take(length)
}
