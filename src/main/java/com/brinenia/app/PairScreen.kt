package com.brinenia.app

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PairScreen(activity: MainActivity, server: String, code: String, onPaired: (String) -> Unit) {
    var serverText by remember { mutableStateOf(server) }
    var codeText by remember { mutableStateOf(code) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(canvas).systemBarsPadding().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Подключение компании", fontSize = 27.sp)
        Text("Отсканируйте QR-код в веб-консоли или введите адрес сервера и код подключения.", Modifier.padding(vertical = 12.dp), color = muted)
        OutlinedTextField(serverText, { serverText = it }, Modifier.fillMaxWidth(), label = { Text("Сервер") }, placeholder = { Text("https://alerts.example.com") }, singleLine = true)
        OutlinedTextField(codeText, { codeText = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Код подключения") }, singleLine = true)
        Button({
            busy = true
            error = ""
            scope.launch {
                try {
                    onPaired(pair(activity, serverText, codeText))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = e.message ?: "Нет связи с сервером"
                }
                busy = false
            }
        }, Modifier.fillMaxWidth().padding(top = 18.dp), enabled = !busy) { Text(if (busy) "Подключаем…" else "Подключить") }
        if (error.isNotEmpty()) Text(error, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
    }
}

/** Sends the code to the server and stores the new account from its answer; returns its id. */
suspend fun pair(context: Context, server: String, code: String): String {
    require(server.isNotBlank()) { "Введите адрес сервера" }
    val canonical = canonicalServer(server) ?: throw IllegalArgumentException("Используйте HTTPS-адрес сервера")
    require(code.isNotBlank()) { "Введите код подключения" }
    val id = UUID.randomUUID().toString()
    val answer = Api(context, id, pairingServer = canonical)
        .obj("/pair", JSONObject().put("code", code.trim()).put("name", "${Build.MANUFACTURER} ${Build.MODEL}"))
    val account = JSONObject().put("server", canonical).put("enabled", true)
    for (key in listOf("token", "device_id", "user_id", "workspace_id", "alias", "mode")) {
        if (answer.has(key)) account.put(key, answer.get(key))
    }
    Accounts(context).update { getJSONObject("accounts").put(id, account) }
    Accounts(context).changed()
    return id
}
