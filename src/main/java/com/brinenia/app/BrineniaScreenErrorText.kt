/*
 * Shows an error in small reddish text, followed by a fixed hint to check the connection and that
 * saved data may still be shown.
 */
package com.brinenia.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BrineniaScreenErrorText(error: MutableState<String>) {
    // The hint is always appended after a newline, even when error.value is empty.
    Text(error.value + "\nПроверьте соединение. На экране могут быть сохранённые данные.", Modifier.padding(14.dp), Color(0xFFB06256), fontSize = 11.sp)
}
