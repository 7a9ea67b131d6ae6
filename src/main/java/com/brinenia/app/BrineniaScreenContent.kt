/*
 * Draws the main signed-in screen as one Compose column: a background-delivery banner, an error
 * strip when needed, and then either the opened alert's details or the page that page.value names.
 * The class keeps no state of its own. It reads and writes the caller's MutableState holders, so
 * edits made here (page, query, category, refresh) reach the caller, and changes to those holders
 * recompose this content. Alert, source and device actions are passed on to helper functions along
 * with scope, api, snackbar, refresh and error, so those helpers can report results and update
 * shared state.
 */
package com.brinenia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * opened and uid are plain values fixed at construction, unlike the MutableState fields that are
 * read again on every recomposition, so a change to either one needs a new instance.
 */
class BrineniaScreenContent(
    private val activity: MainActivity,
    private val accountId: String,
    private val setOpened: (String) -> Unit,
    private val opened: String,
    private val scope: CoroutineScope,
    private val api: Api,
    private val requestNotifications: () -> Unit,
    private val removed: () -> Unit,
    private val page: MutableState<String>,
    private val error: MutableState<String>,
    private val detail: MutableState<JSONObject?>,
    private val users: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
    private val alerts: MutableState<List<JSONObject>>,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val uid: String?,
    private val loading: MutableState<Boolean>,
    private val sources: MutableState<List<JSONObject>>,
    private val rules: MutableState<List<JSONObject>>,
) {

    /**
     * Declared as invoke so that the caller can use an instance like a composable function and
     * pass in its scaffold padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The banner's action switches to the settings page and also clears opened, because
            // otherwise the detail branch below would keep hiding the page.
            BackgroundDeliveryBanner(activity, accountId) { page.value = "settings"; setOpened("") }
            // An empty error string hides the strip, so clearing error is how the strip is
            // dismissed.
            if (error.value.isNotEmpty()) Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF0ED)) { BrineniaScreenErrorText(error) }
            // A non-empty opened id takes over the whole area, and page.value is ignored until
            // setOpened("") clears it.
            if (opened.isNotEmpty()) {
                // While detail is still null a spinner stands in for the details. Each action is
                // sent to brineniaScreenAct with the opened id. Links open through ACTION_VIEW,
                // and runCatching swallows a failure to start it, such as a URL that no installed
                // app can handle.
                detail.value?.let { AlertDetails(it, users.value, busy.value, { action, minutes, assignee -> brineniaScreenAct(scope, busy, activity, accountId, api, snackbar, refresh, error, opened, action, minutes, assignee) }) { url -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }}
                    ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // A page value that no branch matches renders nothing below the banner.
                when (page.value) {
                    "sources" -> {
                        ScreenTitle("ИНТЕГРАЦИИ", "Источники", "Тестируйте полный путь до вашего телефона.")
                        if (sources.value.isEmpty()) EmptyState("Источников пока нет", "Добавьте Alertmanager, Grafana или generic webhook в веб-консоли.", Icons.Default.Layers)
                        else LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(sources.value, key = { it.getString("id") }) { SourceItem(it, scope, api, snackbar, refresh, error) } }
                    }
                    "routing" -> {
                        ScreenTitle("ПОЛИТИКИ ДОСТАВКИ", "Маршруты", "Условия и резервные получатели вашей команды.")
                        // An empty rule list is not treated as an error. It is explained as the
                        // default route to all active responders.
                        if (rules.value.isEmpty()) EmptyState("Общий маршрут", "Алерты получают все активные responders. Настройте правила в веб-консоли.", Icons.Default.Route)
                        else LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(rules.value, key = { it.getString("id") }) { RuleItem(it, users) } }
                    }
                    "settings" -> DeviceSettings(activity, accountId, { requestNotifications(); refresh.intValue++ }) { api.store.clear(); startDelivery(activity); removed() }
                    "active", "history" -> {
                        Column(Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp)) {
                            Text(if (page.value == "history") "История алертов" else "Alert inbox", color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(3.dp))
                            // Only the history page shows fixed text. For example, on the active
                            // page the alerts {firing critical, firing warning, resolved critical}
                            // produce "2 без ACK · 1 критических".
                            Text(
                                if (page.value == "history") "Контекст и действия команды сохранены."
                                else "${alerts.value.count { it.optString("state") == "firing" }} без ACK · ${alerts.value.count { it.optString("severity") == "critical" && it.optString("state") == "firing" }} критических",
                                color = muted, fontSize = 11.sp,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The query is shared between active and history, so text typed on one
                            // page still filters the other.
                            OutlinedTextField(
                                query.value, { query.value = it }, Modifier.fillMaxWidth(),
                                placeholder = { Text("Поиск") },
                                leadingIcon = { Icon(Icons.Default.Search, null) },
                                singleLine = true, shape = RoundedCornerShape(9.dp),
                            )
                            // Chips appear only on "active", but the filter below still applies
                            // category.value on "history", so a category picked on "active" carries
                            // over.
                            if (page.value == "active") Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each chip's count is taken over all alerts and ignores the
                                // search text, so a count can be larger than the filtered list.
                                // uid must not be null here or in the filter below, because of the
                                // !!.
                                for ((key, label) in alertCategories) {
                                    FilterChip(category.value == key, { category.value = key }, { Text("$label ${alerts.value.count { alertInCategory(it, key, uid!!) }}") })
                                }
                            }
                        }
                        // Search text matches title or service; the category chip narrows further
                        val shown = alerts.value.filter {
                            (query.value.isEmpty() || "${it.optString("title")} ${it.optString("service")}".contains(query.value, ignoreCase = true)) &&
                                alertInCategory(it, category.value, uid!!)
                        }
                        // The spinner shows only when a load is running and no alerts are held
                        // yet, so alerts already shown stay visible during a reload.
                        if (loading.value && alerts.value.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) }
                        else if (shown.isEmpty()) EmptyState(
                            when {
                                // The checks run in order, with search first, then snoozed, then
                                // any other non-"all" category, then history. For example, history
                                // with category "snoozed" and an empty query shows "Отложенных
                                // алертов нет".
                                query.value.isNotEmpty() -> "Ничего не найдено"
                                category.value == "snoozed" -> "Отложенных алертов нет"
                                category.value != "all" -> "В этой категории нет алертов"
                                page.value == "history" -> "История ещё пуста"
                                else -> "Сейчас всё спокойно"
                            },
                            when {
                                // This uses the same order of conditions as the title above, so
                                // each title stays paired with its matching hint.
                                query.value.isNotEmpty() -> "Попробуйте другой поисковый запрос."
                                category.value == "snoozed" -> "После окончания отсрочки алерт вернётся в «Без ACK»."
                                category.value != "all" -> "Выберите другую категорию."
                                page.value == "history" -> "Закрытые алерты появятся здесь."
                                else -> "Подключите источник в веб-консоли и отправьте тестовый алерт."
                            },
                            if (category.value == "snoozed") Icons.Default.Schedule else Icons.Default.CheckCircle,
                        )
                        else LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(shown, key = { it.getString("id") }) { AlertCard(it, setOpened, scope, activity, accountId, api, busy, snackbar, refresh, error) } }
                    }
                    else -> {}
                }
            }
        }
    }
}
