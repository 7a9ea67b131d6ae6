/*
 * Builds the inside of a navigation drawer sheet: a navy band as tall as the status bar, then a
 * scrolling column with a brand header, the current company and server, five page entries and a
 * company-switch entry. The caller owns all state. `page` decides which entry is highlighted, and
 * each entry click hands a callback and `drawerState` to `choose` on the given scope. The header's
 * menu button closes the drawer itself through that same scope.
 */
package com.brinenia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so it can only be placed inside a Column, whose `weight` modifier the
 * inner column needs. `navigate` receives one of the five page keys listed below.
 */
@Composable internal fun ColumnScope.DrawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    page: String,
    company: String,
    server: String,
    itemColors: NavigationDrawerItemColors,
    navigate: (String) -> Unit,
    onCompanies: () -> Unit,
) {
    // Navy spacer under the status bar.
    Spacer(
        Modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .background(navy),
    )
    // weight(1f) gives this column all the height left after the status-bar band, so
    // verticalScroll gets a bounded height and the entries scroll on short screens.
    // navigationBarsPadding keeps the last entry clear of the system navigation bar.
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        // Drawer header: logo, title and a button acting on the drawer.
        Row(
            Modifier.fillMaxWidth().background(navy).padding(start = 24.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the logo as decorative, since the title text beside
            // it carries the meaning.
            Icon(
                Icons.Default.Waves,
                null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFB6D7F2),
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the title take the free width, which pushes the menu button to the
            // end edge even though the row uses Arrangement.Start.
            Text(
                "brinenia.",
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // DrawerState.close() is a suspending, animated call, so it is launched in the passed
            // scope rather than called directly from the click lambda.
            IconButton(
                onClick = { scope.launch { drawerState.close() } },
            ) { Icon(Icons.Default.Menu, contentDescription = "Закрыть меню") }
        }
        // Company and server are each capped at two lines with an ellipsis, so a long name cannot
        // push the entries far down.
        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            Text(
                company,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                server,
                color = muted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        // An entry below is highlighted only when `page` equals its key. For example, page
        // "history" marks only the second entry, and a page outside the five keys marks none. A
        // click passes `navigate(key)` and the drawer state to `choose`.
        Spacer(Modifier.height(8.dp))
        // One drawer item per page.
        listOf(
            Triple("active", "Активные", Icons.Default.Inbox),
            Triple("history", "История", Icons.Default.History),
            Triple("sources", "Источники", Icons.Default.Layers),
            Triple("routing", "Маршруты", Icons.Default.Route),
            Triple("settings", "Настройки", Icons.Default.Settings),
        ).forEach { (key, title, icon) ->
            NavigationDrawerItem(
                label = { Text(title) },
                selected = page == key,
                onClick = { scope.choose(drawerState, { navigate(key) }) },
                modifier = Modifier.padding(horizontal = 12.dp),
                icon = { Icon(icon, null) },
                colors = itemColors,
            )
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        // selected is fixed to false because this entry runs `onCompanies` instead of naming a
        // page, so it never shows as the current page.
        NavigationDrawerItem(
            label = { Text("Сменить компанию") },
            selected = false,
            onClick = { scope.choose(drawerState, onCompanies) },
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(Icons.Default.SwapVert, null) },
            colors = itemColors,
        )
        // Trailing space inside the scroll area, so the last entry does not sit flush against the
        // bottom edge.
        Spacer(Modifier.height(12.dp))
}
}
