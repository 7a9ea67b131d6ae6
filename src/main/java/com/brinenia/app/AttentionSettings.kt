/*
 * Two Compose pieces: a settings section with switches for a continuous alarm until
 * acknowledgement and for its vibration, and a banner for one account's queued actions. Each
 * toggle flips its state at once, then a coroutine writes the value through Accounts(context) on
 * the IO dispatcher and calls AttentionAlarm.refresh, all under one mutex. The banner reads
 * Store(context, accountId) once a second while shown and displays either the queued count or the
 * stored error text.
 */
package com.brinenia.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Composable
fun AttentionSettings(context: Context) {
    val scope = rememberCoroutineScope()
    val writeLock = remember { Mutex() }
    // Read from storage only on first composition; after that only the switch changes this state.
    val enabled = remember { mutableStateOf(AttentionAlarm.enabled(context)) }
    // A missing key counts as vibration on.
    val vibration = remember { mutableStateOf(Accounts(context).boolean("attention_vibration", true)) }
    val status by AttentionAlarm.status.collectAsState()
    // Saves are serialized so the alarm refresh always sees the latest stored value.
    fun save(key: String, value: Boolean) {
        scope.launch {
            // The refresh stays inside the lock after the write, so another toggle's write cannot
            // land between this write and its refresh.
            writeLock.withLock {
                withContext(Dispatchers.IO) { Accounts(context).update { put(key, value) } }
                AttentionAlarm.refresh(context)
            }
        }
    }
    Text("Тревога до ACK", fontSize = 17.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Непрерывный звук до ACK", Modifier.weight(1f), fontSize = 13.sp)
        // The state is set before the save is launched, so the switch moves immediately while the
        // write finishes later.
        Switch(checked = enabled.value, onCheckedChange = {
            enabled.value = it
            save("attention_enabled", it)
        })
    }
    Text(
        "Для доставленных алертов с включёнными повторами. Звук зациклен, уведомление обновляется каждые 30 секунд. Открытие приложения и смахивание не заменяют ACK. «Отложить» ставит тревогу на паузу.",
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Вибрация до ACK", Modifier.weight(1f), fontSize = 13.sp)
        Switch(
            checked = vibration.value,
            onCheckedChange = {
                vibration.value = it
                save("attention_vibration", it)
            },
            enabled = enabled.value,
        )
    }
    Text(
        "Используется выбранный звук уровня алерта. Громкость тревоги — «Будильник» в Android. Настройка общая для всех подключённых компаний. После потери сети уже полученная тревога продолжается; ACK сохраняется на телефоне и отправляется при подключении.",
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    if (status.message.isNotEmpty()) Text(status.message, Modifier.padding(top = 8.dp), fontSize = 12.sp)
    TextButton(onClick = {
        context.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
    }) { Text("Открыть настройки звука") }
}

@Composable
fun PendingActionsBanner(context: Context, accountId: String) {
    // Keyed on accountId, so switching accounts resets the count to 0 and the error to empty until
    // the next poll.
    val pending = remember(accountId) { mutableIntStateOf(0) }
    val actionError = remember(accountId) { mutableStateOf("") }
    // Polls the account store every second while the banner is on screen.
    LaunchedEffect(accountId) {
        while (true) {
            val data = withContext(Dispatchers.IO) { Store(context, accountId).data() }
            // The count is the number of keys in the pending_actions object, for example two
            // entries give 2; a missing object gives 0.
            pending.intValue = data.optJSONObject("pending_actions")?.length() ?: 0
            actionError.value = data.optString("action_error")
            // The loop stops only when the effect is cancelled, when the banner leaves composition
            // or accountId changes.
            delay(1_000)
        }
    }
    if (pending.intValue > 0 || actionError.value.isNotEmpty()) {
        Surface(Modifier.fillMaxWidth(), color = canvas) {
            // The count takes priority: with 3 pending and an error stored, the count text is
            // shown and the error is hidden.
            Text(
                if (pending.intValue > 0) {
                    "Сохранено на телефоне: ${pending.intValue} · ждём подтверждения сервера"
                } else actionError.value,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = ink,
                fontSize = 11.sp,
            )
        }
    }
}
