package com.brinenia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Plays a tone once on the media stream, for the settings page's ▶ buttons. */
class SoundPreview(private val context: Context) {
    data class State(val key: String = "", val playing: Boolean = false, val preparing: Boolean = false, val message: String = "", val error: Boolean = false)

    private val current = MutableStateFlow(State())
    val state: StateFlow<State> = current
    private var player: MediaPlayer? = null

    fun play(tone: NotificationTone, key: String) {
        stop()
        current.value = State(key, preparing = true, message = "Загружаем «${tone.title}»…")
        try {
            val player = MediaPlayer().also { player = it }
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            player.setDataSource(context, NotificationSounds.uri(context, tone))
            player.setOnPreparedListener {
                if (this.player === it) {
                    it.start()
                    current.value = State(key, playing = true, message = "Звучит «${tone.title}»")
                }
            }
            player.setOnCompletionListener { if (this.player === it) stop() }
            player.setOnErrorListener { failed, _, _ ->
                if (this.player === failed) fail(key, tone)
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            fail(key, tone)
        }
    }

    private fun fail(key: String, tone: NotificationTone) {
        player?.release()
        player = null
        current.value = State(key, message = "Не удалось воспроизвести «${tone.title}»", error = true)
    }

    fun stop() {
        player?.release()
        player = null
        current.value = State()
    }

    fun release() = stop()
}
