/*
 * Exposes a React Native module named "ApkUpdate" that downloads an app update APK over https into
 * the app's private "updates" folder, checks it, and hands it to the system package installer. A
 * download resumes a partial file with a Range request and stops between reads when paused. Before
 * install, the file's length, SHA-256, package name, version and signers are checked against the
 * release map and the installed app. Download, install and cancel all run on one background
 * thread, and the busy flag lets only one download or install start at a time. The connection,
 * paused flag and byte count are shared between the calling thread and that worker. Install
 * re-verifies the file, so it needs a completed download of the same release.
 */
package com.beltaren.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ApkUpdateModule(private val app: ReactApplicationContext) : ReactContextBaseJavaModule(app) {
  /**
   * One thread, so queued download, install and cancel tasks run strictly in the order they were
   * submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  /**
   * Kept so pause, cancel and invalidate can disconnect it from another thread, which makes a
   * blocked read throw.
   */
  @Volatile private var connection: HttpURLConnection? = null
  @Volatile private var paused = false
  /**
   * Bytes of the target file on disk so far; progress reports it as a double because the bridge
   * has no long type.
   */
  @Volatile private var received = 0L

  override fun getName() = "ApkUpdate"
  private fun directory() = File(app.filesDir, "updates").apply { mkdirs() }
  /**
   * The long version code is sent as a double because bridge maps carry no long values.
   */
  @ReactMethod fun installed(promise: Promise) { val p = app.packageManager.getPackageInfo(app.packageName, 0); promise.resolve(Arguments.createMap().apply { putDouble("versionCode", p.longVersionCode.toDouble()); putString("versionName", p.versionName) }) }
  @ReactMethod fun progress(promise: Promise) { promise.resolve(received.toDouble()) }
  /**
   * The partial file is kept, so the next download resumes from it; download reports "paused"
   * instead of failing.
   */
  @ReactMethod fun pause(promise: Promise) { paused = true; connection?.disconnect(); promise.resolve(null) }
  private fun file(release: ReadableMap): File {
    val hash = release.getString("sha256") ?: error("INVALID")
    // Only 64 lowercase hex characters pass, so the file name can never hold a path separator.
    require(hash.matches(Regex("[a-f0-9]{64}")))
    return File(directory(), "$hash.apk")
  }
  // Follows up to six redirects by hand so every hop stays on https without user info.
  private fun open(address: String, offset: Long): HttpURLConnection {
    var location = address
    // Six attempts in total; if every response is a redirect, the loop ends and the NETWORK error
    // below is raised.
    repeat(6) {
      val url = URL(location)
      require(url.protocol == "https" && url.userInfo == null)
      // Redirects are not followed automatically, so the loop sees each 3xx. Identity encoding
      // keeps the byte count equal to the file length that Range offsets rely on.
      connection = (url.openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 15000; instanceFollowRedirects = false; setRequestProperty("Accept-Encoding", "identity"); if (offset > 0) setRequestProperty("Range", "bytes=$offset-") }
      if (connection!!.responseCode !in listOf(301, 302, 303, 307, 308)) return connection!!
      // A relative Location is resolved against the current URL, and the next loop pass checks it
      // for https again.
      location = URL(url, connection!!.getHeaderField("Location") ?: error("NETWORK")).toString()
      connection!!.disconnect()
    }
    error("NETWORK")
  }

  @ReactMethod fun download(release: ReadableMap, promise: Promise) {
    if (!busy.compareAndSet(false, true)) return promise.reject("BUSY", "BUSY")
    // Cleared here so that an earlier pause does not stop this new download.
    paused = false
    worker.execute {
      try {
        val target = file(release)
        val size = release.getDouble("sizeBytes").toLong()
        // Accepts 1 byte up to 2_147_483_648 bytes (2 GiB).
        require(size in 1..2_147_483_648L)
        // Deletes every other file in the folder, for example an older release's APK, and keeps
        // only the partial file for this hash.
        directory().listFiles()?.filter { it != target }?.forEach { it.delete() }
        // A file longer than the release cannot be a prefix of it, so the download starts over.
        if (target.length() > size) target.delete()
        received = target.length()
        if (received < size) {
          // Needs the remaining bytes plus 32 MiB of headroom: size 100 MiB with 40 MiB on disk
          // needs 92 MiB free.
          if (directory().usableSpace < size - received + 32L * 1024 * 1024) error("SPACE")
          val response = open(release.getString("apkUrl") ?: error("INVALID"), received)
          val resumed = response.responseCode == 206 && received > 0
          // The server must resume at exactly the current offset; with 1000 bytes on disk the
          // header must start "bytes 1000-".
          if (resumed) require(response.getHeaderField("Content-Range")?.startsWith("bytes $received-") == true)
          else { require(response.responseCode == 200); received = 0 }
          // Append mode only when resuming; otherwise the file is truncated to match received
          // being reset to 0.
          response.inputStream.use { input -> FileOutputStream(target, resumed).use { output ->
            val buffer = ByteArray(65536)
            while (!paused) {
              val count = input.read(buffer)
              if (count < 0) break
              // Never writes past the declared size; an oversized stream discards the file.
              if (received + count > size) { target.delete(); error("INTEGRITY") }
              output.write(buffer, 0, count); received += count
            }
          } }
        }
        // A paused download skips verification and leaves the partial file for a later resume.
        if (paused) {
          promise.resolve("paused")
          return@execute
        }
        try {
          verify(release, target)
        } catch (error: Exception) {
          // A failed check discards the file, so the next download starts from zero.
          target.delete(); received = 0; throw error
        }
        promise.resolve("ready")
      } catch (error: Exception) {
        // A read broken by pause or cancel counts as a pause, not a failure.
        if (paused) { promise.resolve("paused"); return@execute }
        // Only SPACE and INTEGRITY keep their own codes; INVALID, NETWORK and failed require
        // checks all become DOWNLOAD.
        promise.reject(when (error.message) { "SPACE" -> "SPACE"; "INTEGRITY" -> "INTEGRITY"; else -> "DOWNLOAD" }, "更新下载或校验失败")
      } finally { connection?.disconnect(); connection = null; busy.set(false) }
    }
  }

  private fun verify(release: ReadableMap, target: File) {
    if (target.length() != release.getDouble("sizeBytes").toLong()) error("INTEGRITY")
    val digest = MessageDigest.getInstance("SHA-256")
    target.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
    // Lowercase two-digit hex per byte, the same form that file() requires of the release hash.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (actual != release.getString("sha256")) error("INTEGRITY")
    val installed = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    val candidate = app.packageManager.getPackageArchiveInfo(target.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: error("INTEGRITY")
    // The APK must be this same package, carry the release's version code and name, and be
    // strictly newer than the installed version.
    if (candidate.packageName != app.packageName || candidate.longVersionCode != release.getDouble("versionCode").toLong() || candidate.longVersionCode <= installed.longVersionCode || candidate.versionName != release.getString("versionName")) error("INTEGRITY")
    // The update must be signed by exactly the same signers as the installed app.
    val installedSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
    val candidateSigners = candidate.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
    // Sets ignore signer order; an installed app with no readable signers rejects every update.
    if (installedSigners.isNullOrEmpty() || installedSigners != candidateSigners) error("INTEGRITY")
  }

  /**
   * Deletion is queued on the worker, so it runs after any running download has stopped; paused
   * stays set until the next download clears it.
   */
  @ReactMethod fun cancel(promise: Promise) { paused = true; connection?.disconnect(); worker.execute { directory().listFiles()?.forEach { it.delete() }; received = 0; promise.resolve(null) } }
  @ReactMethod fun canInstall(promise: Promise) = promise.resolve(app.packageManager.canRequestPackageInstalls())
  @ReactMethod fun settings(promise: Promise) { try { app.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); promise.resolve(null) } catch (_: Exception) { promise.reject("SETTINGS", "无法打开安装设置") } }
  @ReactMethod fun install(release: ReadableMap, promise: Promise) {
    // Shares busy with download, so an install cannot start while a download is running.
    if (!busy.compareAndSet(false, true)) return promise.reject("BUSY", "BUSY")
    worker.execute { try {
      if (!app.packageManager.canRequestPackageInstalls()) error("PERMISSION")
      // Checked again right before install, because the file may have changed since download
      // reported "ready".
      val target = file(release); verify(release, target)
      // The authority must match a FileProvider configured for the app, or getUriForFile throws
      // and the install is rejected.
      val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", target)
      // The read grant lets the installer open the content URI of this private file.
      app.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
      promise.resolve(null)
    } catch (error: Exception) { promise.reject(if (error.message == "PERMISSION") "PERMISSION" else "INSTALL", "无法安装更新") } finally { busy.set(false) } }
  }
  /**
   * Stops any running download; shutdown lets queued tasks finish but accepts no new ones.
   */
  override fun invalidate() { paused = true; connection?.disconnect(); worker.shutdown(); super.invalidate() }
}
