/*
 * Tests the update flow: the automatic-check switch and its WorkManager schedule, manual checks
 * that download a published APK, installs that verify the file and its signer before opening the
 * system installer, parseRelease's rules for a feed entry, and UpdateWorker's retry policy. The
 * feed location is passed through the brinenia.update.feed system property. init points it at the
 * stub's /downloads/latest.json, and stop() clears it. The APKs are real signed files built by
 * running stubs/apk.sh under bash.
 */
package com.brinenia.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.brinenia.stub.StubServer
import com.brinenia.stub.StubTls
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().apply { start() }
    private val host = Host(compose)
    /**
     * System properties are shared by the whole JVM, so this one is cleared in stop() to keep it
     * from leaking into other tests.
     */
    private val feed = "brinenia.update.feed"
    /**
     * Where a downloaded release is expected under the app's files directory; the tests read its
     * bytes, check that it exists, or corrupt it.
     */
    private fun downloaded(version: String) = File(host.app.filesDir, "updates/brinenia-$version.apk")

    init {
        System.setProperty(feed, "${stub.url}/downloads/latest.json")
        // This must run before signApp on the next line, because signApp reads the key file that
        // this build may create.
        apk(15) // stubs/apk.sh makes the developer's key first when it is missing
        host.signApp(File("target/stub/developer.p12"))
    }

    @After fun stop() {
        host.stop()
        System.clearProperty(feed)
        stub.shutdown()
    }

    /** A signed APK of version 0.1.[code] built by stubs/apk.sh with target/stub/[key].p12. */
    private fun apk(code: Long, key: String = "developer"): ByteArray {
        val file = File("target/stub/brinenia-$code-$key.apk")
        // The arguments are the output path, version name 0.1.code, version code and key store;
        // inheritIO sends the script's output to the test log.
        val run = ProcessBuilder("bash", "stubs/apk.sh", file.path, "0.1.$code", "$code", "target/stub/$key.p12").inheritIO().start()
        // A non-zero exit fails here, before readBytes could hit a missing file.
        assertEquals(0, run.waitFor())
        return file.readBytes()
    }

    private fun check() = host.tap("Проверить сейчас").settle(3000)
    private fun install(version: String) = host.tap("Установить $version").settle(4000)

    @Test fun theSwitchSchedulesACheckEvery12HoursOnAnUnmeteredNetwork() {
        host.launch("brinenia://updates").toggle("Автоматически проверять и загружать")
        assertTrue(Updates.automatic(host.app))
        // The query returns every entry under the unique name, so single() also checks that
        // toggling enqueued only one.
        fun work() = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("brinenia-updates").get().single()
        with(work()) {
            assertEquals(WorkInfo.State.ENQUEUED, state)
            assertEquals(TimeUnit.HOURS.toMillis(12), periodicityInfo!!.repeatIntervalMillis)
            assertEquals(NetworkType.UNMETERED, constraints.requiredNetworkType)
        }
        host.toggle("Автоматически проверять и загружать")
        assertFalse(Updates.automatic(host.app))
        // Cancelled work keeps its entry, so the same query now reads CANCELLED instead of
        // returning nothing.
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test fun checkNowDownloadsANewerReleaseOrSaysWhyNot() {
        val apk = apk(16)
        // The stub computes sha256 and size from these bytes, and its feed answers with an apk_url
        // on the port that was asked.
        stub.publishRelease("0.1.16", 16, apk)
        host.launch("brinenia://updates")
        check()
        assertTrue(host.shows("Загружена версия 0.1.16") && host.shows("Установить 0.1.16") && host.shows("Последняя проверка: "))
        assertArrayEquals(apk, downloaded("0.1.16").readBytes())
        // Once 0.1.15, which the init step signed the app as, is published, a check reports the
        // app as up to date and offers no install button.
        stub.publishRelease("0.1.15", 15, apk(15))
        check()
        assertTrue(host.shows("Установлена последняя версия") && !host.shows("Установить"))
        // The same APK under another package name is refused by the app.
        stub.publishRelease("0.1.16", 16, apk, "com.other.app")
        check()
        assertTrue(host.shows("Не удалось обновить: Обновление для другого приложения"))
        // An APK that is not the one the feed describes is not kept.
        MockWebServer().use { server ->
            server.useHttps(StubTls.serverCertificates.sslSocketFactory(), false)
            server.start()
            // This feed gives the APK's real size but a sha256 that differs from its digest, so
            // only the hash check can reject the download.
            val release = JSONObject().put("package_name", "com.brinenia.app").put("version", "0.1.17").put("version_code", 17)
                .put("apk_url", server.url("/downloads/brinenia-0.1.17.apk")).put("size", apk.size).put("sha256", "0".repeat(64))
            server.enqueue(MockResponse().setBody(release.toString()))
            // MockWebServer serves queued responses in order: the feed first, then these APK bytes
            // for the next request.
            server.enqueue(MockResponse().setBody(okio.Buffer().write(apk)))
            System.setProperty(feed, server.url("/downloads/latest.json").toString())
            check()
        }
        assertTrue(host.shows("Не удалось обновить: SHA-256 APK не совпадает с опубликованным"))
        assertFalse(downloaded("0.1.17").exists())
        System.setProperty(feed, "${stub.url}/downloads/latest.json")
        // With the feed back on the stub and the stub shut down, the check cannot connect, and the
        // shown text carries the connection error's message.
        stub.shutdown()
        check()
        assertTrue(host.shows("Не удалось обновить: Failed to connect to localhost"))
    }

    @Test fun installChecksTheFileAndItsSignerThenOpensTheInstaller() {
        // Built with the other key, so the download succeeds but the install step rejects the
        // signer.
        stub.publishRelease("0.1.16", 16, apk(16, key = "other"))
        host.launch("brinenia://updates")
        check()
        install("0.1.16")
        assertTrue(host.shows("APK подписан другим сертификатом. Установка отменена."))
        stub.publishRelease("0.1.17", 17, apk(17))
        check()
        // One appended byte changes the file's SHA-256 after download, so install must refuse it
        // and remove the install button.
        downloaded("0.1.17").appendBytes(byteArrayOf(0))
        install("0.1.17")
        assertTrue(host.shows("APK повреждён: SHA-256 не совпадает.") && !host.shows("Установить 0.1.17"))
        // Neither failed install may start any intent.
        assertEquals(emptyList<Intent>(), host.started)
        // A new check is expected to download 0.1.17 again, so the next install finds an intact
        // file.
        check()
        install("0.1.17")
        assertTrue(host.shows("Открыт установщик Android"))
        with(host.started.single()) {
            assertEquals(Intent.ACTION_VIEW, action)
            // The APK is handed over as a content URI with a read grant, not as a file path.
            assertEquals("content://com.brinenia.app.updates/updates/brinenia-0.1.17.apk", data.toString())
            assertEquals("application/vnd.android.package-archive", type)
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun parseReleaseTakesOnlyThisAppsApkFromThePublisher() {
        val publisher = "https://updates.example/downloads/latest.json"
        val url = "https://updates.example/downloads/brinenia-1.2.3.apk"
        // Adding the pairs to the map replaces those keys, so each call changes only the given
        // fields of an otherwise valid entry.
        fun parse(vararg change: Pair<String, Any>) = parseRelease(
            JSONObject(mapOf("apk_url" to url, "package_name" to "com.brinenia.app", "version" to "1.2.3", "version_code" to 16,
                "sha256" to "ab".repeat(32), "size" to 1000) + change), publisher, "com.brinenia.app")
        // Gives the refusal's message, or null when parsing succeeds.
        fun refusal(vararg change: Pair<String, Any>) = runCatching { parse(*change) }.exceptionOrNull()?.message
        assertEquals(UpdateRelease("1.2.3", 16, url, "ab".repeat(32), 1000), parse())
        // The APK url must share the publisher's scheme, host and port: plain http, another host
        // and an explicit port 8443 against the default 443 are each refused.
        for (other in listOf("http://updates.example", "https://cdn.example", "https://updates.example:8443"))
            assertEquals(other, "Недопустимый источник APK", refusal("apk_url" to "$other/downloads/brinenia-1.2.3.apk"))
        assertEquals("Обновление для другого приложения", refusal("package_name" to "com.other.app"))
        // The invalid cases are a two-part version, an apk_url naming 1.2.4 for version 1.2.3, a
        // zero size, and 104,857,601 bytes, one more than 100 MiB; "$bad" labels the failing case.
        for (bad in listOf("version" to "1.2", "apk_url" to "https://updates.example/downloads/brinenia-1.2.4.apk", "size" to 0, "size" to 104_857_601))
            assertEquals("$bad", "Некорректные данные обновления", refusal(bad))
    }

    @Test fun onlyNetworkErrorsRetryAndOnlyThreeTimes() {
        // Runs the worker directly, with the given number of earlier attempts.
        fun run(attempt: Int) = runBlocking { TestListenableWorkerBuilder<UpdateWorker>(host.app).setRunAttemptCount(attempt).build().doWork() }
        stub.publishRelease("0.1.16", 16, apk(16), "com.other.app")
        // A feed for another package is a refusal, not a network error, so even the first attempt
        // fails without a retry.
        assertEquals(Result.failure(), run(0))
        // Binding port 0 and closing the socket leaves a local port that nothing listens on, so
        // the worker's connection fails.
        System.setProperty(feed, "https://localhost:${ServerSocket(0).use { it.localPort }}/downloads/latest.json")
        // With 2 earlier attempts, a network error still retries; with 3, it fails, so only
        // attempts 0 to 2 retry.
        assertEquals(Result.retry(), run(2))
        assertEquals(Result.failure(), run(3))
    }
}
