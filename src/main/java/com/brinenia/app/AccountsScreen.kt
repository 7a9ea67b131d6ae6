/*
 * Runs the app's account flow by keeping a route ("pair", "alerts", "updates", "companies") and a
 * selected account in remembered Compose state, then showing the screen that matches the route.
 * Each new incoming intent is handled once: a notification tap with an alert_id opens that alert
 * in its account, and a data link is parsed into a pairing, alert or update action. The account
 * list is read again whenever Accounts.changes emits, and an effect moves the selection to the
 * active account if the selected one is gone. A non-empty message is shown in a dialog until it is
 * dismissed.
 */
package com.brinenia.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

@Composable
fun AccountsScreen(activity: MainActivity, incoming: Intent?, permissions: () -> Unit) {
    val accounts = remember { Accounts(activity as Context) }
    val storeChanges by Accounts.changes.collectAsState()
    val connectionStatuses by ConnectionState.statuses.collectAsState()
    // The list is recomputed only when storeChanges changes, so it follows edits to the account
    // store.
    val ids = remember(storeChanges) { accounts.ids() }
    var selected by remember { mutableStateOf(accounts.activeId()) }
    var opened by remember { mutableStateOf("") }
    // Chosen once, at first composition: with no accounts the user starts at pairing.
    var route by remember { mutableStateOf(if (ids.isEmpty()) "pair" else "alerts") }
    // Dark status bar icons only on the alerts screen
    SideEffect {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = route != "alerts"
    }
    var pairServer by remember { mutableStateOf("") }
    var pairCode by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var pendingAlert by remember { mutableStateOf<AppLink.Alert?>(null) }
    // Makes the account active, clears any open alert and shows alerts. If a link alert is
    // waiting, it opens only when this account's canonical server equals the alert's server and
    // the workspace is unknown on either side or equal; otherwise pendingAlert stays set for a
    // later selection.
    fun select(id: String) {
        selected = id
        accounts.activate(id)
        opened = ""
        route = "alerts"
        pendingAlert?.let { alert ->
            val store = Store(activity as Context, id)
            val workspace = store.string("workspace_id")
            if (canonicalServer(store.string("server")) == alert.server &&
                (alert.workspace.isEmpty() || workspace.isEmpty() || workspace == alert.workspace)) {
                opened = alert.id
                pendingAlert = null
            }
        }
    }
    LaunchedEffect(incoming) {
        val intent = incoming ?: return@LaunchedEffect
        // Swaps activity.intent for a plain MAIN intent, so the activity no longer holds the link
        // data.
        if (intent.action == Intent.ACTION_VIEW) activity.intent = Intent(activity as Context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        val accountId = intent.getStringExtra("account_id")
        val alertID = intent.getStringExtra("alert_id")
        if (!alertID.isNullOrEmpty() && intent.action == "open_alert") {
            // A missing or empty account_id falls back to legacyId().
            val target = accountId?.takeIf { it.isNotEmpty() } ?: accounts.legacyId()
            if (target in accounts.ids()) {
                select(target)
                // Set after select() because select() clears opened.
                opened = alertID
            } else { route = "companies"; message = "Компания из уведомления уже отключена" }
            return@LaunchedEffect
        }
        val rawLink = intent.dataString ?: return@LaunchedEffect
        when (val parsed = parseAppLink(rawLink)) {
            is AppLink.Pair -> {
                pairServer = parsed.server
                pairCode = parsed.code
                route = "pair"
            }
            is AppLink.Alert -> {
                pendingAlert = parsed
                // Uses the same server and workspace rule as select(). For example, two accounts
                // on the alert's server, each with an empty workspace, both match, so the user is
                // sent to the company list.
                val matching = accounts.ids().filter {
                    val store = Store(activity as Context, it)
                    val workspace = store.string("workspace_id")
                    canonicalServer(store.string("server")) == parsed.server &&
                        (parsed.workspace.isEmpty() || workspace.isEmpty() || workspace == parsed.workspace)
                }
                // When exactly one account matches, it is selected at once, and select() then
                // opens the waiting alert.
                if (matching.size == 1) select(matching.single())
                else {
                    route = "companies"
                    message = if (matching.isEmpty()) "Подключите компанию ${parsed.server}, чтобы открыть алерт" else "Выберите аккаунт для этого алерта"
                    pairServer = parsed.server
                }
            }
            AppLink.Update -> route = "updates"
            // A link that does not parse shows an error only for VIEW intents.
            null -> if (intent.action == Intent.ACTION_VIEW) message = "Ссылка недействительна или срок кода истёк. Получите новый QR-код в веб-консоли."
        }
    }
    // Runs after the account store changes: a removed selection falls back to the active account
    // and closes the open alert.
    LaunchedEffect(storeChanges) { if (selected !in ids) { selected = accounts.activeId(); opened = "" } }
    // && binds tighter than ||. Back is handled when the user is off alerts and accounts exist, or
    // when an alert is open. With no accounts on "pair", back passes to the system.
    BackHandler(route != "alerts" && ids.isNotEmpty() || opened.isNotEmpty()) {
        // On alerts, back first closes the open alert; on any other route it returns to alerts.
        if (opened.isNotEmpty() && route == "alerts") opened = ""
        else route = "alerts"
    }
    when (route) {
        "pair" -> Column(Modifier.fillMaxSize()) {
            if (ids.isNotEmpty()) TextButton({ route = "companies" }, Modifier.statusBarsPadding()) { Text("Назад") }
            // The key restarts PairScreen with fresh state when a new link brings a different
            // server or code.
            key(pairServer, pairCode) {
                PairScreen(activity, pairServer, pairCode) {
                    // Clears the code so a later visit to pairing starts empty, then selects the
                    // new account and asks for permissions.
                    pairCode = ""; select(it); permissions()
                }
            }
        }
        "updates" -> UpdatesScreen(activity) { route = if (ids.isEmpty()) "pair" else "alerts" }
        "companies" -> Column(Modifier.fillMaxSize().background(canvas).systemBarsPadding().padding(20.dp)) {
            Text("Ваши компании", fontSize = 27.sp)
            Text("Алерты приходят от всех включённых подключений одновременно.", Modifier.padding(vertical = 12.dp), color = muted)
            Button({ pairCode = ""; route = "pair" }, Modifier.fillMaxWidth()) { Text("Подключить компанию") }
            TextButton({ route = "updates" }) { Text("Обновления") }
            LazyColumn(Modifier.weight(1f)) {
                items(ids, key = { it }) { id ->
                    AccountRow(id, connectionStatuses[id] ?: "") { select(id) }
                }
            }
        }
        else -> if (selected.isNotEmpty()) key(selected) {
            BrineniaScreen(
                activity, selected, opened, { opened = it },
                {
                    // The reconnect callback fills in the current account's server and leaves the
                    // code empty.
                    pairServer = Store(activity as Context, selected).string("server")
                    pairCode = ""
                    route = "pair"
                },
                { route = "companies" },
                {
                    // After an account is removed, the selection is read again, the route goes to
                    // pairing if no account is left, and delivery is restarted.
                    selected = accounts.activeId()
                    opened = ""
                    route = if (accounts.ids().isEmpty()) "pair" else "companies"
                    startDelivery(activity as Context)
                },
                permissions
            )
        }
        else LaunchedEffect(Unit) { route = "pair" }
    }
    // Both an outside tap and OK clear the message, which hides the dialog.
    if (message.isNotEmpty()) AlertDialog({ message = "" }, confirmButton = { TextButton({ message = "" }) { Text("OK") } }, title = { Text("Brinenia") }, text = { Text(message) })
}
