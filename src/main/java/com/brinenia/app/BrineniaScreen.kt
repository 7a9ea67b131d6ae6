/*
 * Hosts one company's screen and all of its shared state. BrineniaScreen creates the Api for the
 * account and holds every page's data in remembered values, which it passes down to the drawer,
 * top bar and content. Changing page or opened, or bumping refresh, reruns the loading effects.
 * These first show the alerts stored on the phone, then replace them with the server's. The rest
 * are small shared pieces: stored alert lists, the drawer's choose, icons, banners, titles and the
 * status pill.
 */
package com.brinenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The company's screen: drawer, top bar, snackbar and the page or the opened alert. */
@Composable
fun BrineniaScreen(
    activity: MainActivity,
    accountId: String,
    opened: String,
    setOpened: (String) -> Unit,
    onRepair: () -> Unit,
    onCompanies: () -> Unit,
    onRemoved: () -> Unit,
    permissions: () -> Unit,
) {
    // Api is rebuilt only when the account changes. Its store is also the source for the label,
    // server and login state below.
    val api = remember(accountId) { Api(activity, accountId) }
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The effects below load data only for active, history, sources and routing. Any other page
    // value loads nothing here.
    val page = remember { mutableStateOf("active") }
    val error = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val users = remember { mutableStateOf(listOf<JSONObject>()) }
    val busy = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val refresh = remember { mutableIntStateOf(0) }
    val alerts = remember { mutableStateOf(listOf<JSONObject>()) }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("all") }
    val loading = remember { mutableStateOf(false) }
    val sources = remember { mutableStateOf(listOf<JSONObject>()) }
    val rules = remember { mutableStateOf(listOf<JSONObject>()) }
    // loggedIn is recomputed only when Accounts.changes ticks. Code that removes the token must
    // therefore call Accounts.changed for the reconnect bar to appear.
    val changes by Accounts.changes.collectAsState()
    val loggedIn = remember(changes) { api.store.loggedIn() }
    // Empty until the delivery code sets a status for this account.
    val connection = ConnectionState.statuses.collectAsState().value[accountId] ?: ""

    // load clears the error on success. On failure it keeps whatever data was shown and only
    // replaces the error text.
    suspend fun load(block: suspend () -> Unit) {
        try {
            block()
            error.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 ends the session locally. It removes the token, turns delivery off and signals
            // Accounts.changed, so loggedIn turns false.
            if (e is ApiException && e.status == 401) {
                api.store.update { remove("token"); put("enabled", false) }
                Accounts(activity).changed()
            }
            error.value = e.message ?: "Нет связи с сервером"
        }
    }
    // Records which page the current alerts belong to, so a refresh of the same page keeps showing
    // them instead of reloading the stored copy.
    val listed = remember { mutableStateOf("") }
    LaunchedEffect(page.value, refresh.intValue) {
        val history = page.value == "history"
        // For example, switching from active to history shows the stored resolved alerts at once.
        // A later refresh on history skips that step and only refetches /alerts?state=resolved.
        if (page.value == "active" || history) {
            // A page first shows the alerts kept on the phone; what it shows stays when the server doesn't answer.
            if (listed.value != page.value) alerts.value = withContext(Dispatchers.IO) { storedAlerts(api.store, history) }
            listed.value = page.value
            // load catches every failure except cancellation, so loading clears after both success
            // and error.
            loading.value = true
            load {
                // Users are fetched after the alerts, so if the alert request fails, the users
                // request is skipped.
                alerts.value = api.list(if (history) "/alerts?state=resolved" else "/alerts?limit=500")
                users.value = api.list("/users")
            }
            loading.value = false
        }
        // Sources and routing have no phone copy, and they keep their previous lists when the
        // server fails.
        if (page.value == "sources") load { sources.value = api.list("/sources") }
        if (page.value == "routing") load { users.value = api.list("/users"); rules.value = api.list("/rules") }
    }
    LaunchedEffect(opened, refresh.intValue) {
        // With no alert opened, the effect does nothing and detail keeps its last value.
        if (opened.isEmpty()) return@LaunchedEffect
        // The alert kept on the phone shows until the server answers, and stays when it doesn't.
        if (detail.value?.optJSONObject("alert")?.optString("id") != opened) {
            // For example, opening alert a1 while detail holds a0 first swaps in the stored a1,
            // wrapped as an object under "alert". If a1 is not stored, detail becomes null until
            // the server answers. A refresh of a1 keeps the shown detail.
            detail.value = api.store.data().optJSONObject("alerts")?.optJSONObject(opened)?.let { JSONObject().put("alert", it) }
        }
        load { detail.value = api.obj("/alerts/$opened") }
    }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // Choosing a page also closes any opened alert.
                DrawerSheetContent(scope, drawerState, page.value, api.store.label(), api.store.string("server"), NavigationDrawerItemDefaults.colors(), { page.value = it; setOpened("") }, onCompanies)
            }
        },
        drawerState = drawerState,
    ) {
        Scaffold(
            topBar = { BrineniaScreenTopBar(opened, setOpened, { scope.launch { drawerState.open() } }, activity, api, detail, refresh, connection) },
            snackbarHost = { BrineniaScreenSnackbarHost(snackbar) },
            containerColor = canvas,
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                PendingActionsBanner(activity, accountId)
                // Shown when the stored session is no longer logged in, offering onRepair to pair
                // again.
                if (!loggedIn) Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF0ED)) {
                    Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Сессия этой компании завершена", Modifier.weight(1f), color = ink, fontSize = 12.sp)
                        TextButton(onRepair) { Text("Подключить заново") }
                    }
                }
                // The content builder returns a function, which is called with zero padding
                // because the Scaffold padding is already applied to the Column.
                BrineniaScreenContent(
                    activity, accountId, setOpened, opened, scope, api, permissions, onRemoved, page, error, detail, users,
                    busy, snackbar, refresh, alerts, query, category, api.store.string("user_id"), loading, sources, rules,
                )(PaddingValues(0.dp))
            }
        }
    }
}

/** The alerts DeliveryProcessor kept for this account: resolved ones for history, the rest for the inbox. */
internal fun storedAlerts(store: Store, history: Boolean): List<JSONObject> {
    // With no stored alerts, both pages start empty.
    val stored = store.data().optJSONObject("alerts") ?: return emptyList()
    // Each stored alert lands in exactly one list: resolved ones go to history, and any other or
    // missing state goes to the inbox. They are sorted newest first by last_seen, or by starts_at
    // when last_seen is empty. The values are compared as text, which follows time order only when
    // they share one fixed format.
    return stored.keys().asSequence().map { stored.getJSONObject(it) }
        .filter { (it.optString("state") == "resolved") == history }
        .sortedByDescending { it.optString("last_seen").ifEmpty { it.optString("starts_at") } }.toList()
}

/** Closes the drawer, then runs the action. */
fun CoroutineScope.choose(drawerState: DrawerState, action: () -> Unit) {
    // close suspends until the drawer has finished closing, so the action runs after the drawer is
    // shut.
    launch {
        drawerState.close()
        action()
    }
}

@Composable
fun closeIcon() = Icon(Icons.Default.Close, "Закрыть", tint = Color.White)

@Composable
fun shareIcon() = Icon(Icons.Default.Share, "Поделиться", tint = Color.White)

@Composable
fun refreshIcon() = Icon(Icons.Default.Refresh, "Обновить", tint = Color.White)

/** Opens the drawer; the full form also shows the brand's name. */
@Composable
fun BrandMenuButton(openMenu: () -> Unit, compact: Boolean = false) {
    // The compact form is a bare icon button. The full form adds the brand name and makes the
    // whole row clickable.
    if (compact) IconButton(openMenu) { Icon(Icons.Default.Menu, "Меню", tint = Color.White) }
    else Row(Modifier.clickable(onClick = openMenu).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Menu, "Меню", tint = Color.White)
        Spacer(Modifier.width(10.dp))
        Text("brinenia.", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Says when this company's background delivery is off or Android blocks notifications. */
@Composable
fun BackgroundDeliveryBanner(activity: MainActivity, accountId: String, openSettings: () -> Unit) {
    val text = remember(accountId) { mutableStateOf("") }
    // Polls every second for as long as the banner is composed. It re-reads the store and
    // Android's notification setting on IO, since neither is observed here.
    LaunchedEffect(accountId) {
        while (true) {
            text.value = withContext(Dispatchers.IO) {
                val store = Store(activity, accountId)
                when {
                    // The first matching check wins. A logged-in account with delivery off and
                    // notifications blocked shows only the delivery message, while a logged-out
                    // account goes straight to the notification check.
                    store.loggedIn() && !store.boolean("enabled") -> "Доставка в фоне отключена для этой компании"
                    !NotificationManagerCompat.from(activity).areNotificationsEnabled() -> "Уведомления Brinenia запрещены в Android"
                    else -> ""
                }
            }
            delay(1_000)
        }
    }
    // Nothing is drawn when both checks pass.
    if (text.value.isNotEmpty()) Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF6E0)) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text.value, Modifier.weight(1f), color = ink, fontSize = 12.sp)
            TextButton(openSettings) { Text("Настройки") }
        }
    }
}

@Composable
fun ScreenTitle(eyebrow: String, title: String, subtitle: String) {
    Column(Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp)) {
        Text(eyebrow, color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(title, color = ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = muted, fontSize = 12.sp)
    }
}

@Composable
fun EmptyState(title: String, text: String, icon: ImageVector) {
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(40.dp), tint = muted)
        Text(title, Modifier.padding(top = 12.dp), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text(text, Modifier.padding(top = 6.dp), color = muted, fontSize = 12.sp)
    }
}

/** The alert state's pill. */
@Composable
fun StatusPill(state: String) {
    // Unknown states show their raw name in the muted colour.
    val (label, color) = when (state) {
        "firing" -> "Без ACK" to Color(0xFFC0392B)
        "acknowledged" -> "ACK" to Color(0xFF2E6DB4)
        "snoozed" -> "Отложен" to Color(0xFFB7791F)
        "resolved" -> "Закрыт" to Color(0xFF2F855A)
        else -> state to muted
    }
    Text(label, Modifier.background(color, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 3.dp), color = Color.White, fontSize = 11.sp)
}
