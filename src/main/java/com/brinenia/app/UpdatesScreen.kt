/*
 * Renders the in-app update screen as one scrolling column over the Updates object: an auto-update
 * switch, the current status and last check time, a manual check button and, when Updates.ready
 * returns a release, an install button. Each emission of Updates.changes is the key that
 * recomputes the ready release, the status text and the last check time, so those parts follow
 * whatever Updates publishes there. Installing runs in a coroutine tied to this composition and
 * shows its result text below the button.
 */
package com.brinenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * The installing flag disables the button and swaps its label while Updates.install runs, so a
 * second tap cannot start another install, and it is cleared after success or failure alike.
 * Whatever text install returns, or the exception's message, or a fixed fallback when that message
 * is null, goes into message, which is shown only when non-empty. The last-check line is hidden
 * while the stored time is 0 or less. The switch reads Updates.automatic on each recomposition
 * rather than being keyed to changes.
 */
@Composable fun UpdatesScreen(activity: MainActivity, back:() -> Unit){ val changes by Updates.changes.collectAsState(); val release=remember(changes){Updates.ready(activity)}; var message by remember{mutableStateOf("")}; var installing by remember{mutableStateOf(false)}; val scope=rememberCoroutineScope(); Column(Modifier.fillMaxSize().background(canvas).systemBarsPadding().verticalScroll(rememberScrollState()).padding(22.dp)){ TextButton(back){Text("← Назад", color=Color.White)}; Text("Обновления Brinenia", fontSize=27.sp); Text("Установлена версия 0.1.15", color=muted, modifier=Modifier.padding(vertical=14.dp)); Row{Text("Автоматически проверять и загружать", modifier=Modifier.weight(1f)); val on=Updates.automatic(activity); Switch(on,{Updates.setAutomatic(activity,it)})}; Text("Примерно каждые 12 часов через Wi-Fi или другую сеть без тарификации. Android может отложить проверку для экономии батареи.", color=muted, fontSize=12.sp); Spacer(Modifier.height(24.dp)); val status=remember(changes){Updates.status(activity)}; Text(status); val last=remember(changes){Updates.lastCheck(activity)}; if(last>0) Text("Последняя проверка: ${fmt(Instant.ofEpochMilli(last).toString())}", color=muted, fontSize=12.sp); Button({Updates.check(activity)},Modifier.fillMaxWidth().padding(top=18.dp)){Text("Проверить сейчас", color=Color.White)}; Text("При ручной проверке можно использовать мобильный интернет.", color=muted, fontSize=12.sp); if(release!=null) Button({ installing=true; scope.launch{ message=try{Updates.install(activity)}catch(t:Throwable){t.message ?: "Не удалось открыть установщик"}; installing=false } },Modifier.fillMaxWidth().padding(top=18.dp),enabled=!installing){Text(if(installing) "Проверяем APK…" else "Установить ${release.version}")}; if(message.isNotEmpty()) Text(message, modifier=Modifier.padding(vertical=14.dp)); Text("APK проверяется по подписи разработчика и SHA-256. Для установки нужно подтверждение Android. Все подключённые компании сохранятся.",color=muted,fontSize=13.sp,modifier=Modifier.padding(top=24.dp)); Text("Источник: https://updates.example/downloads/latest.json", color=muted, fontSize=11.sp, modifier=Modifier.padding(top=14.dp)) } }
