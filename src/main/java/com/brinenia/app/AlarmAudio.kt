/*
 * Plays a looping alarm-usage sound, plus an optional repeating vibration, for whichever
 * notification channel the caller passes to `update` on each call. `update` finds the Android
 * sound set on that channel and rebuilds the player when that URI changes. It also fails a
 * preparation that has taken too long and starts a new player once `retryAt` has passed. `start`
 * requests transient audio focus and prepares a `MediaPlayer` asynchronously. The focus listener,
 * the prepared listener and `update` each start playback only when `prepared` and `granted` are
 * both true. `releasePlayer` bumps `generation` and clears `player`, so callbacks from an
 * abandoned attempt change nothing.
 */
package com.brinenia.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

@Suppress("DEPRECATION")
internal class AlarmAudio(
    private val context: Context,
    private val handler: Handler,
) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val vibrator = context.getSystemService(Vibrator::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    private var source = ""
    /**
     * Elapsed-realtime moment before which `update` will not create a new player; 0 allows an
     * immediate attempt.
     */
    private var retryAt = 0L
    /**
     * Incremented on every release and every `start`, so a focus listener compares it with the
     * value it captured and ignores itself once stale.
     */
    private var generation = 0L
    private var prepared = false
    /**
     * Elapsed-realtime moment when the current player began preparing; used for the 5 s timeout.
     */
    private var preparingAt = 0L

    var message = ""
        private set
    var vibrating = false
        private set

    /**
     * A null channel stops sound and vibration and clears all state, including the retry delay.
     */
    fun update(channel: String?, vibrate: Boolean) {
        if (channel == null) {
            stop()
            return
        }
        val notificationChannel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(NotificationSounds.channelId(context, channel))
        // Default-sound URIs are replaced with the actual ringtone URI for their type, so the
        // player and the `source` comparison work on a concrete sound.
        val androidSound = notificationChannel?.sound?.let { uri ->
            if (RingtoneManager.isDefault(uri)) {
                RingtoneManager.getActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.getDefaultType(uri),
                )
            } else {
                uri
            }
        }
        if (vibrate && !vibrating && vibrator.hasVibrator()) {
            // Waveform timings alternate off and on: wait 0, buzz 400 ms, pause 200, buzz 400,
            // pause 1600, then repeat from index 0 until cancelled.
            vibrator.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400, 1_600), 0),
                attributes,
            )
            vibrating = true
        } else if (!vibrate && vibrating) {
            vibrator.cancel()
            vibrating = false
        }
        // No channel sound: the player is dropped and `source` is cleared, so turning the sound
        // back on counts as a new URI.
        if (androidSound == null) {
            releasePlayer()
            source = ""
            message = "Звук канала $channel выключен в Android"
            return
        }
        val uri = androidSound.toString()
        // A changed sound resets `retryAt`, so the new URI is tried at once even during a failure
        // backoff.
        if (source != uri) {
            releasePlayer()
            source = uri
            retryAt = 0
        }
        // Example: preparation began at 100000 ms and this call runs at 105001 ms, so `fail`
        // releases the player and the next attempt waits until 115001 ms.
        if (
            player != null && !prepared &&
            SystemClock.elapsedRealtime() - preparingAt > PREPARE_TIMEOUT_MS
        ) {
            fail("Не удалось подготовить звук тревоги")
        }
        if (player == null && SystemClock.elapsedRealtime() >= retryAt) {
            start(androidSound)
        }
        // Restarts a prepared player that is not playing while focus is held, for instance after a
        // transient-loss pause.
        if (prepared && granted && !playing) {
            runCatching { player?.start() }.onFailure {
                fail("Ошибка воспроизведения тревоги")
            }
        }
        // A zero alarm volume overrides other messages; otherwise the last message from start,
        // fail or focus changes stays.
        message = when {
            audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0 ->
                "Громкость будильника выключена в Android"
            playing -> "Звук повторяется до ACK"
            else -> message
        }
    }

    private fun start(uri: Uri) {
        try {
            message = "Подготовка тревоги…"
            val playbackGeneration = ++generation
            // With delayed focus gain accepted, a DELAYED result leaves `granted` false until the
            // listener receives AUDIOFOCUS_GAIN.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener({ changed ->
                    if (generation != playbackGeneration) return@setOnAudioFocusChangeListener
                    when (changed) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            granted = true
                            if (prepared) runCatching { player?.start() }
                        }
                        // Permanent loss drops the player entirely and schedules a retry. The
                        // other branch handles transient losses and ducking by only pausing.
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            releasePlayer()
                            retryAt = SystemClock.elapsedRealtime() + RETRY_MS
                            message = "Звук приостановлен Android"
                        }
                        else -> {
                            granted = false
                            if (prepared) runCatching { player?.pause() }
                            message = "Звук приостановлен Android"
                        }
                    }
                }, handler)
                .build()
            focus = request
            val granted = audio.requestAudioFocus(request)
            if (granted == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                fail("Android временно не разрешает звук тревоги")
                return
            }
            this.granted = granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            // The player is stored before `setDataSource`, so if `setDataSource` throws, `fail` in
            // the catch block still releases it.
            val player = MediaPlayer().also { this.player = it }
            preparingAt = SystemClock.elapsedRealtime()
            player.setAudioAttributes(attributes)
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
            player.isLooping = true
            context.contentResolver.openAssetFileDescriptor(uri, "r").use { descriptor ->
                checkNotNull(descriptor)
                // A negative declared length means the length is unknown, so the whole descriptor
                // is used instead of an offset range.
                if (descriptor.declaredLength < 0) {
                    player.setDataSource(descriptor.fileDescriptor)
                } else {
                    player.setDataSource(
                        descriptor.fileDescriptor,
                        descriptor.startOffset,
                        descriptor.declaredLength,
                    )
                }
            }
            player.setOnPreparedListener {
                // The identity check ignores a prepared callback from a player that has since been
                // released and replaced.
                if (this.player === it) {
                    prepared = true
                    if (this.granted) {
                        runCatching { it.start() }.onFailure {
                            fail("Ошибка воспроизведения тревоги")
                        }
                    }
                }
            }
            player.setOnErrorListener { _, _, _ ->
                if (player === this.player) fail("Ошибка звукового файла тревоги")
                // Returning true marks the error as handled, so the player does not also report
                // completion.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            fail("Звуковой файл недоступен. Выберите другой звук в Brinenia")
        }
    }

    private fun fail(reason: String) {
        releasePlayer()
        retryAt = SystemClock.elapsedRealtime() + RETRY_MS
        message = reason
    }

    /**
     * Releasing also abandons focus and bumps `generation`, so pending focus callbacks for this
     * attempt become no-ops.
     */
    private fun releasePlayer() {
        generation += 1
        player?.release()
        player = null
        prepared = false
        granted = false
        focus?.let(audio::abandonAudioFocusRequest)
        focus = null
    }

    private var granted = false

    val playing: Boolean
        get() = runCatching { player?.isPlaying == true }.getOrDefault(false)

    fun stop() {
        releasePlayer()
        source = ""
        // Clearing `retryAt` lets the next `update` start immediately instead of waiting out a
        // failure backoff.
        retryAt = 0
        if (vibrating) vibrator.cancel()
        vibrating = false
        message = ""
    }

    companion object {
        private const val RETRY_MS = 10_000L
        private const val PREPARE_TIMEOUT_MS = 5_000L
    }
}
