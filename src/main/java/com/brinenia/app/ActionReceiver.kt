/*
 * Handles the ACK and snooze broadcasts from the alarm's notification. It queues the action for
 * its account and tries to send it at once, off the main thread.
 */
package com.brinenia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** ACK or a 15-minute snooze from the alarm's notification, through PendingActions. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val accountId = intent.getStringExtra("account_id").orEmpty()
        val alertId = intent.getStringExtra("alert_id").orEmpty()
        val action = intent.action.orEmpty()
        // A broadcast missing an account or alert id, or carrying any other action, is dropped
        // silently.
        if (accountId.isEmpty() || alertId.isEmpty() || action !in listOf("ack", "snooze")) return
        val app = context.applicationContext
        // goAsync lets the work outlive onReceive. finish in the finally block releases the
        // broadcast even when enqueue or flush throws, and those errors are swallowed.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                PendingActions.enqueue(app, accountId, alertId, action)
                PendingActions.flush(app, accountId)
            } catch (_: Exception) {
            } finally {
                result.finish()
            }
        }
    }
}
