package com.brinenia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** A source's card; its test makes the server send a test alert to this phone. */
@Composable
fun SourceItem(source: JSONObject, scope: CoroutineScope, api: Api, snackbar: SnackbarHostState, refresh: MutableIntState, error: MutableState<String>) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(source.optString("name"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(source.optString("kind"), color = muted, fontSize = 11.sp)
            }
            OutlinedButton({
                scope.launch {
                    try {
                        api.obj("/sources/${source.getString("id")}/test", JSONObject())
                        error.value = ""
                        refresh.intValue++
                        snackbar.showSnackbar("Тестовый алерт отправлен на этот телефон")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message ?: "Тест не отправлен"
                    }
                }
            }) { Text("Тест") }
        }
    }
}

/** A routing rule's card. */
@Composable
fun RuleItem(rule: JSONObject, users: MutableState<List<JSONObject>>) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        AlertColumnContent(rule, users)(this)
    }
}

/** The users' names for ids; an unknown id shows as itself, no ids as "все". */
fun names(ids: JSONArray?, users: List<JSONObject>): String {
    val list = (0 until (ids?.length() ?: 0)).map { ids!!.optString(it) }
    if (list.isEmpty()) return "все"
    return list.joinToString(", ") { id -> users.firstOrNull { it.optString("id") == id }?.optString("name") ?: id }
}
