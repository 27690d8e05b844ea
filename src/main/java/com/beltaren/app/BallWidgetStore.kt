package com.beltaren.app

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile

import java.io.File

import org.json.JSONObject

object BallWidgetStore {
  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("ball_home_widget", Context.MODE_PRIVATE)
  private fun file(context: Context) = AtomicFile(File(context.noBackupFilesDir, "ball-home-widget.json"))

  @Synchronized
  fun read(context: Context): JSONObject = try {
    // A missing, unreadable or malformed file reads as an empty object.
    JSONObject(String(file(context).readFully(), Charsets.UTF_8))
  } catch (_: Exception) {
    JSONObject()
  }

  @Synchronized
  fun write(context: Context, json: String) {
    // Rejects 256 KiB (262,144 bytes) or more, or a version other than 1, before touching the
    // file.
    require(json.toByteArray(Charsets.UTF_8).size < 256 * 1024 && JSONObject(json).optInt("version") == 1)
    val atomic = file(context)
    val stream = atomic.startWrite()
    try {
      stream.write(json.toByteArray(Charsets.UTF_8))
      atomic.finishWrite(stream)
    } catch (error: Exception) {
      // Discards the partial write so the previous file stays intact.
      atomic.failWrite(stream)
      throw error
    }
    BallHomeWidgetProvider.refresh(context)
  }

  fun breathing(context: Context) = prefs(context).getBoolean("breathing", true)
  fun setBreathing(context: Context, enabled: Boolean) {
    // commit is synchronous; a failed save throws before the widget refreshes.
    check(prefs(context).edit().putBoolean("breathing", enabled).commit())
    BallHomeWidgetProvider.refresh(context)
  }
}
