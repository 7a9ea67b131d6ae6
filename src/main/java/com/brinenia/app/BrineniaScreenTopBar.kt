/*
 * Draws the navy top bar, which switches between a list mode and an alert-detail mode depending on
 * whether opened is empty. In detail mode it shows close and share buttons and a compact menu
 * button. In list mode only the brand menu sits on the left. A second row shows a status dot and
 * the store label with the connection text, and the refresh counter is only ever incremented here.
 */
package com.brinenia.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun BrineniaScreenTopBar(opened: String, setOpened: (String) -> Unit, openMenu: () -> Unit, activity: MainActivity, api: Api, detail: MutableState<JSONObject?>, refresh: MutableIntState, connection: String) {
    Column(Modifier.background(navy).statusBarsPadding()) {
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (opened.isNotEmpty()) {
            // Clears the opened id and the loaded detail together, returning the bar to list mode.
            IconButton(onClick = { setOpened(""); detail.value = null }) { closeIcon() }
            Text("Алерт", Modifier.weight(1f), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        } else {
            BrandMenuButton(openMenu)
            Spacer(Modifier.weight(1f))
        }
        if (opened.isNotEmpty()) {
            // Builds a plain-text share intent whose text is alertLink of the stored server, the
            // opened alert id and the stored workspace id, and shows it through a system chooser.
            IconButton(onClick = {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                val server = api.store.string("server")
                val workspaceId = api.store.string("workspace_id")
                activity.startActivity(Intent.createChooser(share.putExtra(Intent.EXTRA_TEXT, alertLink(server, opened, workspaceId)), "Поделиться алертом"))
            }) { shareIcon() }
        }
        // Each tap raises the counter by one, for example from 3 to 4. The bar itself does not
        // reload anything.
        IconButton(onClick = { refresh.value += 1 }) { refreshIcon() }
        if (opened.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            BrandMenuButton(openMenu, compact = true)
        }
    }
    Row(Modifier.padding(start = 20.dp, end = 16.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The dot is green only for the two exact connection strings checked here. Any other text,
        // including an empty one, gives the amber colour.
        Box(Modifier.size(5.dp).background(if (connection == "На связи" || connection == "FCM подключён") Color(0xFF7CB592) else Color(0xFFC2A276), RoundedCornerShape(5.dp)))
        Spacer(Modifier.width(7.dp))
        Text("${api.store.label()} · $connection", color = Color(0xFF91A8C5), fontSize = 10.sp, maxLines = 1)
    }
    }
}
