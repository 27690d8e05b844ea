/*
 * Exercises the APK update module end to end against an HTTPS mock server serving a fixture APK:
 * download, integrity checks, redirects, pause with resume or restart, and the hand-off to the
 * package installer. The constructor wires everything once per test instance: it trusts the
 * server's self-signed certificate and seeds Robolectric's package manager with the signer and
 * version of the file the module will write. Helpers build release maps, enqueue responses and
 * start downloads, and each test then asserts on promise values and error codes. The server and
 * bridge maps are closed after every test.
 */
package com.beltaren.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Closed in close() after every test together with the server.
     */
    private val maps = bridgeMaps()
    private val module = modules()["ApkUpdate"] as ApkUpdateModule
    private val apk = File("src/test/data/update.apk").readBytes()
    /**
     * Lowercase hex digest of the fixture, used both as the expected sha256 in release() and as
     * the file name updates/<sha256>.apk that the package archive info below is keyed to.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val server = MockWebServer()

    init {
        // A self-signed certificate for localhost lets the mock server speak HTTPS.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.start()
        // Replaces the process-wide default socket factory so HttpsURLConnection accepts only this
        // certificate, which is what lets downloads from the mock server succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        // Robolectric's package manager parses no APK: the test tells it what a parser finds in the
        // update, with the signer read from the APK's own signature, and signs the installed app alike.
        val signer = JarFile(File("src/test/data/update.apk")).use { jar ->
            val manifest = jar.getJarEntry("AndroidManifest.xml").also { jar.getInputStream(it).readBytes() }
            // JarEntry certificates are only filled once the entry stream has been read to the
            // end, hence the readBytes above; single() throws if the entry has more than one
            // signer.
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(manifest.certificates!!.single().encoded))) }
        }
        // Giving the installed app the same signer as the update lets a signature comparison
        // between them match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        // The path must equal the file the module downloads to, and versionCode 2 and 1.1.0 match
        // the defaults in release().
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.filesDir, "updates/$sha256.apk").path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 2; versionName = "1.1.0"; signingInfo = signer })
    }

    @After
    fun close() { server.close(); maps.close() }

    /**
     * Every change is stored as a string, then overwritten with a number when it is a Double, so
     * release("sha256" to "0".repeat(64)) gives a string while release("versionCode" to 3.0) stays
     * numeric.
     */
    private fun release(vararg changes: Pair<String, Any>) = JavaOnlyMap.of("apkUrl", server.url("/update.apk").toString(), "sha256", sha256,
        "sizeBytes", apk.size.toDouble(), "versionCode", 2.0, "versionName", "1.1.0").apply { changes.forEach { (name, value) -> putString(name, value.toString()); if (value is Double) putDouble(name, value) } }
    /**
     * When slow, the body goes out 256 bytes every 100 ms, which leaves time to pause partway.
     */
    private fun serve(body: ByteArray, code: Int = 200, slow: Boolean = false, header: Pair<String, String>? = null) = server.enqueue(
        MockResponse.Builder().code(code).body(Buffer().write(body)).apply { header?.let { addHeader(it.first, it.second) }; if (slow) throttleBody(256, 100, TimeUnit.MILLISECONDS) }.build())
    /**
     * Does not wait for the promise, so a test can call pause or a second download while this one
     * runs.
     */
    private fun download(release: JavaOnlyMap = release()) = TestPromise().also { module.download(release, it) }
    /**
     * Unlike download(), blocks until the promise settles.
     */
    private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method).await()
    /**
     * listFiles() gives null when the updates folder does not exist, and the !! then throws.
     */
    private fun files() = File(app.filesDir, "updates").listFiles()!!.size

    @Test
    fun downloadVerifiesAndHandsTheUpdateToTheInstaller() {
        serve(apk)
        assertEquals("ready", download().await().value)
        assertEquals(apk.size.toDouble(), call { module.progress(it) }.value)
        assertEquals(1.0 to "1.0.0", (call { module.installed(it) }.value as JavaOnlyMap).let { it.getDouble("versionCode") to it.getString("versionName") })
        assertEquals(false, call { module.canInstall(it) }.value)
        // Install is refused with PERMISSION until the package manager reports that installs may
        // be requested.
        assertEquals("PERMISSION", call { module.install(release(), it) }.code)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call { module.canInstall(it) }.value)
        call { module.install(release(), it) }
        val intent = shadowOf(app).nextStartedActivity
        // The installer gets a content URI from the app's updates authority, not a file path.
        assertEquals("content" to "com.beltaren.app.updates", intent.data!!.scheme to intent.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        call { module.settings(it) }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun redirectsAreFollowedAndBadDownloadsLeaveNoFile() {
        serve(ByteArray(0), 302, header = "Location" to "/moved.apk")
        serve(apk)
        assertEquals("ready", download().await().value)
        // The first takeRequest consumes the 302 request, so the second shows where the redirect
        // led.
        assertEquals("/moved.apk", server.takeRequest().let { server.takeRequest().url.encodedPath })
        // Cancel removes the ready file, so the file counts below start from zero.
        call { module.cancel(it) }
        // A plain http URL is expected to fail with DOWNLOAD; no response is enqueued for it.
        assertEquals("DOWNLOAD", download(release("apkUrl" to "http://localhost/update.apk")).await().code)
        assertEquals(0, files())
        serve(apk)
        assertEquals("INTEGRITY", download(release("sha256" to "0".repeat(64))).await().code)
        assertEquals(0, files())
        // Ten extra bytes change both the size and the digest, and the download must still be
        // refused and deleted.
        serve(apk + ByteArray(10))
        assertEquals("INTEGRITY", download().await().code)
        assertEquals(0, files())
    }

    @Test
    fun pausedDownloadsResumeWithRangeOrRestart() {
        serve(apk, slow = true)
        val first = download()
        // Polls until some bytes have arrived, so the pause lands mid-transfer.
        while (call { module.progress(it) }.value == 0.0) Thread.sleep(5)
        assertEquals("BUSY", download().await().code)
        call { module.pause(it) }
        assertEquals("paused", first.await().value)
        val kept = File(app.filesDir, "updates/$sha256.apk").length()
        assertEquals(true, kept in 1 until apk.size)
        // A 206 answer for the remainder; with a 10000-byte APK and 512 bytes kept this reads
        // "bytes 512-9999/10000".
        serve(apk.copyOfRange(kept.toInt(), apk.size), 206, header = "Content-Range" to "bytes $kept-${apk.size - 1}/${apk.size}")
        assertEquals("ready", download().await().value)
        // The first takeRequest drops the interrupted request; the resumed one must ask from the
        // kept length, e.g. "bytes=512-".
        assertEquals("bytes=$kept-", server.takeRequest().let { server.takeRequest().headers["Range"] })
        call { module.cancel(it) }
        assertEquals(0 to 0.0, files() to call { module.progress(it) }.value)
        serve(apk, slow = true)
        val second = download()
        while (call { module.progress(it) }.value == 0.0) Thread.sleep(5)
        call { module.pause(it) }
        assertEquals("paused", second.await().value)
        // This time a full 200 answer is served, so resuming must start over rather than append to
        // the partial file.
        serve(apk)
        assertEquals("ready", download().await().value)
    }
}
