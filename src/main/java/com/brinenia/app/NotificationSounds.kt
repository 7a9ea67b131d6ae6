/*
 * Builds a settings section where the user picks a notification tone for critical and warning
 * alerts, listens to it, and maps each choice to an Android notification channel. The composable
 * reads each row's tone through NotificationSounds.selected and saves a pick through setSelected,
 * which swaps the channel. A single SoundPreview drives the play and stop buttons through its
 * state flow. Playback is stopped before a tone changes and when the screen stops, and the preview
 * is stopped and then released when the section leaves composition.
 */
package com.brinenia.app

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun NotificationSoundSettings(context: Context) {
    // Keyed on context, so one preview player is shared by both rows and is rebuilt only when the
    // context changes.
    val preview = remember(context) { SoundPreview(context) }
    val previewState by preview.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle

    DisposableEffect(preview, lifecycleOwner) {
        val activity = context as? Activity
        // The stream is saved so onDispose can restore it; when context is not an Activity,
        // nothing is changed or restored.
        val previousVolume = activity?.volumeControlStream
        // Hardware volume keys control the media stream while this screen is shown
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC

        // Stops playback when the lifecycle reaches ON_STOP, so the preview does not keep sounding
        // after the screen is hidden.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) preview.stop()
        }
        lifecycleOwner.addObserver(observer)
        // Stopping comes before release, and the observer is removed so a later ON_STOP cannot
        // reach the released preview.
        onDispose {
            preview.stop()
            preview.release()
            lifecycleOwner.removeObserver(observer)
            previousVolume?.let { activity?.volumeControlStream = it }
        }
    }

    Text("Звуки уведомлений", fontSize = 17.sp)
    Text(
        "Кнопка ▶ использует громкость мультимедиа. Звук самих алертов регулируется отдельно — громкостью уведомлений.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = muted,
        fontSize = 12.sp,
    )

    listOf("critical" to "Критические алерты", "warning" to "Предупреждения").forEach { (severity, title) ->
        val selected = remember { mutableStateOf(NotificationSounds.selected(context, severity)) }
        val expanded = remember { mutableStateOf(false) }
        Text(title, modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                OutlinedButton({ expanded.value = true }, Modifier.fillMaxWidth()) {
                    Text(selected.value.title, fontSize = 12.sp)
                }
                DropdownMenu(expanded.value, { expanded.value = false }) {
                    // On a pick, any running preview is stopped before the choice is saved and the
                    // old channel is swapped out.
                    NotificationTone.entries.forEach { tone ->
                        DropdownMenuItem(
                            text = { Text(tone.title, fontSize = 12.sp) },
                            onClick = {
                                preview.stop()
                                NotificationSounds.setSelected(context, severity, tone)
                                selected.value = tone
                                expanded.value = false
                            },
                        )
                    }
                }
            }
            // Only the row whose severity matches the preview key shows Stop, and it also does so
            // while the preview is still preparing, so a second tap cancels a start that has not
            // finished.
            val active = previewState.key == severity && (previewState.playing || previewState.preparing)
            IconButton({ if (active) preview.stop() else preview.play(selected.value, severity) }) {
                Icon(
                    if (active) Icons.Default.Stop else Icons.Default.PlayArrow,
                    contentDescription = "${if (active) "Остановить" else "Прослушать"}: $title",
                )
            }
        }
    }

    // The preview's status line appears only when it has a message, and it uses the error colour
    // when the preview reports a failure.
    if (previewState.message.isNotEmpty()) {
        Text(
            previewState.message,
            modifier = Modifier.padding(top = 8.dp),
            color = if (previewState.error) MaterialTheme.colorScheme.error else muted,
            fontSize = 12.sp,
        )
    }
    Text(
        "«Команда тревоги» — синтезированная речь. «Das Boot» — короткая реплика из фильма.",
        modifier = Modifier.padding(top = 8.dp),
        color = muted,
        fontSize = 11.sp,
    )
}

/** The tone chosen per severity, and the notification channel that carries it. */
object NotificationSounds {
    /**
     * A stored id that matches no tone, including when nothing is stored, falls back to the first
     * tone entry.
     */
    fun selected(context: Context, severity: String): NotificationTone {
        val id = Accounts(context).data().optString("sound_$severity")
        return NotificationTone.entries.firstOrNull { it.id == id } ?: NotificationTone.entries.first()
    }

    fun setSelected(context: Context, severity: String, tone: NotificationTone) {
        // The old id is computed before the update, and this call creates that channel if it is
        // missing. For example, critical moving from tone a to b compares alerts_critical_a with
        // alerts_critical_b and deletes the first; picking the same tone again deletes nothing.
        val old = channelId(context, severity)
        Accounts(context).update { put("sound_$severity", tone.id) }
        // Android keeps a channel's sound once it exists, so the new tone gets a channel of its own.
        if (channelId(context, severity) != old) context.getSystemService(NotificationManager::class.java).deleteNotificationChannel(old)
    }

    /**
     * A tone with a raw resource plays from the app package; a tone without one uses the system
     * default notification sound.
     */
    fun uri(context: Context, tone: NotificationTone): Uri =
        tone.resource?.let { Uri.parse("android.resource://${context.packageName}/raw/$it") } ?: Settings.System.DEFAULT_NOTIFICATION_URI

    /**
     * The id joins severity and tone id, so each pair gets its own channel, which is created on
     * first request and reused afterwards.
     */
    fun channelId(context: Context, severity: String): String {
        val tone = selected(context, severity)
        val id = "alerts_${severity}_${tone.id}"
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(id) == null) {
            val name = when (severity) {
                "critical" -> "Критические алерты"
                "warning" -> "Предупреждения"
                else -> "Алерты"
            }
            // Critical and warning alerts get high importance, and any other severity gets the
            // default importance.
            val importance = if (severity == "critical" || severity == "warning") NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(id, "$name · ${tone.title}", importance).apply {
                setSound(uri(context, tone), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
            })
        }
        return id
    }
}
