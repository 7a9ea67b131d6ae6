package com.brinenia.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.EOFException
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * What Android does around the app under Robolectric, for the tests and the start launcher:
 * launches MainActivity, runs the services it starts, delivers intents, lets time pass, and
 * reads the screen and the notification shade.
 */
class Host(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityController<MainActivity>
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    fun launch(link: String? = null): Host {
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        return settle()
    }

    /** Lets [millis] of the phone's time pass in steps, running started services and pending work. */
    fun settle(millis: Long = 1500): Host {
        var left = millis
        while (left > 0) {
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(40)
            left -= 100
        }
        runServices()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) services.remove((shadow.nextStoppedService ?: break).component!!.className)?.destroy()
        services.entries.removeIf { (_, controller) -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (intent.component?.className == MainActivity::class.java.name) activity.newIntent(intent) else opened += intent
        }
        if (!::activity.isInitialized) return
        // The person allows what the app asks for, as with a tap on "Allow".
        val request = shadowOf(activity.get()).lastRequestedPermission
        if (request != null && request !== answered) {
            answered = request
            shadow.grantPermissions(*request.requestedPermissions)
            activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
    }
    private var answered: Any? = null

    /** What the app opened outside itself (e.g. Android's installer). */
    val opened = mutableListOf<Intent>()

    /** Signs the installed app with the certificate in [keystore] (PKCS12, password "brinenia", as stubs/apk.sh makes). */
    fun signApp(keystore: File) {
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "brinenia".toCharArray()) } }
        val cert = store.getCertificate(store.aliases().nextElement())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(cert.encoded)), listOf(cert.publicKey), null)
    }

    fun service(name: String): Service? = services[name]?.get()

    /** Taps what shows [text]: a view on screen, else a posted notification or one of its buttons. */
    fun tap(text: String): Host {
        val nodes = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        val label = nodes.fetchSemanticsNodes().firstOrNull()?.takeIf { SemanticsActions.OnClick !in it.config }?.boundsInRoot
        // A label that is not a button: the person taps the switch on its line, if there is one.
        val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { label != null && it.boundsInRoot.top < label.bottom && it.boundsInRoot.bottom > label.top }
        if (switch >= 0) compose.onAllNodes(isToggleable())[switch].performClick()
        else if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0].performClick()
        else {
            val notification = notifications().firstOrNull { it.title() == text || it.actions.orEmpty().any { a -> a.title == text } }
                ?: error("Nothing shows «$text»")
            val action = notification.actions.orEmpty().firstOrNull { it.title == text }
            (action?.actionIntent ?: notification.contentIntent).send()
        }
        return settle()
    }

    fun type(label: String, value: String): Host {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
        return settle(300)
    }

    fun back(): Host {
        activity.get().onBackPressedDispatcher.onBackPressed()
        return settle()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The texts on screen, top to bottom, as a person reads them. */
    fun texts(): List<String> = compose.onAllNodes(isRoot().not() or isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .filter { it.boundsInWindow.right > 0 && it.boundsInWindow.width > 0 }
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }.filter { it.isNotBlank() }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    fun describe(notification: Notification) = listOfNotNull(
        notification.title(),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT),
        notification.channelId,
    ).joinToString(" · ") + notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
}

/**
 * Android reads an APK's signed contents through mmap, which Robolectric lacks (the class fails on
 * java.nio.DirectByteBuffer): here the JVM reads the same bytes from the file, so that
 * PackageManager.getPackageArchiveInfo checks an APK's real v2/v3 signature. Named in robolectric.properties.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApk {
    @RealObject private lateinit var real: Any

    @Implementation protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val file = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        while (buffer.hasRemaining()) if (file.read(buffer, start + buffer.position()) < 0) throw EOFException()
        ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ReflectionHelpers.ClassParameter(ByteBuffer::class.java, buffer.flip()))
    }
}

/** SigningInfo answers from its SigningDetails, as on Android (Robolectric's own shadow answers only what a test set on it). */
@Implements(SigningInfo::class)
class RealSigningInfo
