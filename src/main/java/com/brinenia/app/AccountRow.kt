/*
 * Draws one tappable row of the company list from the account's Store and a status line supplied
 * by the caller, followed by a divider.
 */
package com.brinenia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One company in the list: its label, server and connection status. */
@Composable
fun AccountRow(id: String, status: String, onClick: () -> Unit) {
    // A new Store is built on every recomposition, and the label and server are read from it
    // rather than passed in.
    val store = Store(LocalContext.current, id)
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(store.label(), color = ink, fontSize = 17.sp)
        Text(store.string("server"), color = muted, fontSize = 12.sp)
        // An empty status draws no third line at all, rather than leaving a blank gap.
        if (status.isNotEmpty()) Text(status, Modifier.padding(top = 4.dp), color = ink, fontSize = 12.sp)
    }
    HorizontalDivider(color = line)
}
