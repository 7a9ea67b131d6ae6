/*
 * Renders a settings card with the device manufacturer and model, the stored server value, a
 * background-delivery switch and a delivery-mode label. The switch writes to the shared enabled
 * state and to the store before acting on the new value.
 */
package com.brinenia.app

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DeviceSettingsCardContent(private val store: Store, private val permissions: () -> Unit, private val activity: MainActivity, private val accountId: String, private val enabled: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
            Column(Modifier.padding(18.dp)) {
                Text("${Build.MANUFACTURER} ${Build.MODEL}", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(store.string("server"), color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 7.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Доставка в фоне", Modifier.weight(1f), fontSize = 13.sp)
                    // The handler is remembered with store, permissions, activity and accountId as
                    // keys, so it is rebuilt only when one of those changes.
                    Switch(enabled.value, remember(store, permissions, activity, accountId) { { value: Boolean ->
                        enabled.value = value
                        store.update { it.put("enabled", value) }
                        // Turning on hands off to the permissions callback. Turning off calls
                        // startDelivery and sets the account's connection state to the disabled
                        // text.
                        if (value) permissions() else { startDelivery(activity); ConnectionState.set(accountId, "Отключено") }
                    } })
                }
                // Any stored mode other than exactly "fcm" shows the direct-connection label.
                Text(
                    if (store.string("mode") == "fcm") "Google FCM" else "Прямое соединение · без Google Services",
                    color = muted,
                    fontSize = 10.sp
                )
            }
    }
}
