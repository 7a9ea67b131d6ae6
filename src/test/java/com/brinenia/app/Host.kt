package com.brinenia.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    /** The activities of other apps that the app opened (share sheet, installer, settings). */
    val started = mutableListOf<Intent>()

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
            compose.mainClock.advanceTimeBy(100)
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
            when {
                intent.component?.className == MainActivity::class.java.name -> activity.newIntent(intent)
                intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS -> started += intent
            }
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
        val nodes = find(hasText(text) or hasContentDescription(text))
        if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0].apply { runCatching { performScrollTo() } }.performClick()
        else {
            val notification = notifications().firstOrNull { it.title() == text || it.actions.orEmpty().any { a -> a.title == text } }
                ?: error("Nothing shows «$text» on ${texts()}")
            val action = notification.actions.orEmpty().firstOrNull { it.title == text }
            (action?.actionIntent ?: notification.contentIntent).send()
        }
        return settle()
    }

    /** Flips the switch beside the text [label]. */
    fun toggle(label: String): Host {
        val text = compose.onAllNodes(hasText(label), useUnmergedTree = true)[0].fetchSemanticsNode()
        val row = text.parent!!.children.dropWhile { it.id != text.id }
        val switch = row.first { SemanticsProperties.ToggleableState in it.config }
        compose.onNode(SemanticsMatcher("switch beside $label") { it.id == switch.id }, useUnmergedTree = true)
            .apply { runCatching { performScrollTo() } }.performClick()
        return settle()
    }

    /** Types into the text field labelled [label]; an empty label means the screen's one text field. */
    fun type(label: String, value: String): Host {
        compose.onNode(if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
        return settle(300)
    }

    /** Stops the services still running, as the phone does when the app's process ends. */
    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    fun back(): Host {
        activity.get().onBackPressedDispatcher.onBackPressed()
        return settle()
    }

    /** Fails unless each text shows (a part of a view's text is enough). */
    fun expect(vararg texts: String): Host {
        for (text in texts) check(shows(text)) { "«$text» doesn't show on ${texts()}" }
        return this
    }

    fun shows(text: String) = find(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The views that match; what a list hasn't shown yet is scrolled to first, as a person would. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteractionCollection {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            for (index in lists.fetchSemanticsNodes().indices) runCatching { lists[index].performScrollToNode(matcher) }
        }
        return compose.onAllNodes(matcher)
    }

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
