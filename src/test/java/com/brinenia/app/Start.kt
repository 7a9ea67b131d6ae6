package com.brinenia.app

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.brinenia.stub.StubTls
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start command's launcher (not a test: README's ./start runs it). Launches MainActivity as a
 * phone's launcher would, or with a VIEW intent for start.link; carries out start.steps (one a line:
 * tap:<text>, switch:<label>, type:<label>=<text>, wait:<seconds>, back); prints the screen's texts and the posted
 * notifications and saves the screen to start.png. The phone's storage lives in start.phone between runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StubTls.trustThisMachine()
        // The phone plays any sound file it is handed for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val host = Host(compose)
        // The phone's default notification sound, which the system tone's channel and the alarm play, and its alarm volume.
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION, Uri.parse("android.resource://com.brinenia.app/raw/tone_team"))
        host.app.getSystemService(AudioManager::class.java).run { setStreamVolume(AudioManager.STREAM_ALARM, getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
        val phone = File(System.getProperty("start.phone", "target/phone"))
        for (dir in listOf("files", "shared_prefs")) File(phone, dir).takeIf { it.isDirectory }?.copyRecursively(File(host.app.dataDir, dir), true)
        // The installed app is signed with the developer's key that stubs/apk.sh signs updates with.
        File("target/stub/developer.p12").takeIf { it.exists() }?.let(host::signApp)
        host.launch(System.getProperty("start.link")?.takeIf { it.isNotEmpty() })
        for (step in System.getProperty("start.steps").orEmpty().lines().filter { it.isNotBlank() }) {
            println("> $step")
            val (verb, argument) = (step.split(":", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> host.tap(argument)
                "switch" -> host.toggle(argument)
                "type" -> argument.split("=", limit = 2).let { host.type(it[0], it.getOrElse(1) { "" }) }
                "wait" -> host.settle((argument.toDouble() * 1000).toLong())
                "back" -> host.back()
                else -> error("Unknown step: $step")
            }
        }
        host.settle()
        println("Screen:")
        host.texts().forEach { println("  $it") }
        for (intent in host.started) {
            @Suppress("DEPRECATION") val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent
            println("Opened: ${intent.action} ${inner.getStringExtra(Intent.EXTRA_TEXT) ?: inner.dataString.orEmpty()} ${inner.type.orEmpty()}")
        }
        println("Notifications:")
        host.notifications().forEach { println("  " + host.describe(it)) }
        WorkManager.getInstance(host.app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
            println("Scheduled: ${it.tags.joinToString()} ${it.periodicityInfo?.let { p -> "every ${p.repeatIntervalMillis / 3_600_000} h" } ?: "once"}, network ${it.constraints.requiredNetworkType}")
        }
        System.getProperty("start.png")?.let { png ->
            val bitmap = host.activity.get().window.decorView.drawToBitmap()
            File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved $png")
        }
        for (dir in listOf("files", "shared_prefs")) {
            File(phone, dir).deleteRecursively() // what the app deleted stays deleted
            File(host.app.dataDir, dir).takeIf { it.isDirectory }?.copyRecursively(File(phone, dir), true)
        }
    }
}
