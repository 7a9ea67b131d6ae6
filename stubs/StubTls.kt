// Stand-in that replaces the company's alerting server (not the real product), for tests and the
// start command: the one TLS certificate for "localhost" that the stub serves and the JVM trusts.
package com.brinenia.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubTls {
    private val dir = File("target/stub").absoluteFile
    val pemFile = File(dir, "localhost.pem")
    val trustFile = File(dir, "trust.p12")

    /** Loaded from target/stub/localhost.pem when it is there and valid, else created and saved. */
    val certificate: HeldCertificate by lazy { loadOrCreate() }
    val serverCertificates: HandshakeCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(certificate).build() }

    /** Makes clients built afterwards with the JVM's default trust (e.g. a plain OkHttpClient) trust the stub. */
    fun trustThisMachine() {
        certificate
        System.setProperty("javax.net.ssl.trustStore", trustFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun loadOrCreate(): HeldCertificate {
        dir.mkdirs()
        // A file lock, so that a stub process and a test run starting together end up with one certificate;
        // the interned string also serialises Robolectric sandboxes, which each load their own StubTls.
        synchronized("com.brinenia.stub.StubTls".intern()) { RandomAccessFile(File(dir, ".lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                val held = runCatching { HeldCertificate.decode(pemFile.readText()) }.getOrNull()
                    ?.takeIf { it.certificate.notAfter.time > System.currentTimeMillis() + 86_400_000L }
                    ?: HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                        .duration(3650, TimeUnit.DAYS).build()
                        .also { write(pemFile, (it.certificatePem() + it.privateKeyPkcs8Pem()).toByteArray()) }
                val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                store.setCertificateEntry("brinenia-stub", held.certificate)
                write(trustFile, ByteArrayOutputStream().also { store.store(it, "changeit".toCharArray()) }.toByteArray())
                return held
            }
        } }
    }

    private fun write(file: File, bytes: ByteArray) {
        val temp = File.createTempFile(file.name, ".tmp", dir)
        temp.writeBytes(bytes)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
