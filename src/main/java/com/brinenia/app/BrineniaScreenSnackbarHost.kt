/*
 * Wraps the material SnackbarHost so messages queued on the given state appear.
 */
package com.brinenia.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun BrineniaScreenSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}
