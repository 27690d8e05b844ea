package com.beltaren.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val maps = bridgeMaps()
    private val module = modules()["BallNotifications"] as BallNotifications
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val shadow = shadowOf(manager)

    @After
    fun close() = maps.close()

    private fun call(method: (TestPromise) -> Unit) = TestPromise().also { method(it); idle() }
    private fun display(vararg changes: Pair<String, Any>) = call {
        val notice = JSONObject().put("schemaVersion", 1).put("id", "match:41").put("kind", "reminder").put("title", "开赛提醒")
            .put("body", "比赛即将开始").put("destination", "notifications").put("expiresAt", System.currentTimeMillis() + 60_000)
        changes.forEach { (name, value) -> notice.put(name, value) }
        module.display(notice.toString(), it)
    }
    private fun title(id: String = "match:41") = shadow.getNotification(id, 0)?.extras?.getString(Notification.EXTRA_TITLE)
    private fun preferences(json: String) = call { module.savePreferences(json, it) }

    @Test
    fun displayPostsAllowedNoticesAndCancelRemovesThem() {
        assertEquals(true, display().value)
        assertEquals("ball_v1_reminder" to "开赛与赛事变更", shadow.getNotification("match:41", 0).channelId to title())
        display("preview" to true)
        assertEquals("开赛与赛事变更", title())
        preferences("""{"schemaVersion":1,"preview":true,"categories":{"ai":false}}""")
        display("preview" to true)
        assertEquals("开赛提醒", title())
        assertEquals(false, display("id" to "ai:1", "kind" to "ai").value)
        assertEquals(false, display("id" to "news:1", "kind" to "news").value)
        assertNull(title("ai:1") ?: title("news:1"))
        listOf("expiresAt" to 1L, "destination" to "update", "progress" to 40, "id" to "a/b").forEach {
            assertEquals("NOTIFICATION_ERROR", display(it).code)
        }
        display("id" to "update:1", "kind" to "updates", "progress" to 40)
        assertEquals(40, shadow.getNotification("update:1", 0).extras.getInt(Notification.EXTRA_PROGRESS))
        call { module.cancel("match:41", it) }
        assertEquals(1, shadow.allNotifications.size)
        call { module.clear(it) }
        assertEquals(0, shadow.allNotifications.size)
    }

    @Test
    fun statusSettingsAndPreferences() {
        fun status() = call { module.status(it) }.value as JavaOnlyMap
        assertEquals("authorized", status().getString("status"))
        manager.createNotificationChannel(NotificationChannel("ball_v1_news", "球队资讯", NotificationManager.IMPORTANCE_NONE))
        assertEquals(true to false, status().getMap("channels")!!.let { it.getBoolean("live") to it.getBoolean("news") })
        shadow.setNotificationsEnabled(false)
        assertEquals(false to "not_determined", status().let { it.getBoolean("enabled") to it.getString("status") })
        call { module.markPermissionRequested(it) }
        assertEquals("denied", status().getString("status"))
        call { module.settings(it) }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, intent.action to intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        preferences("""{"schemaVersion":1,"quietEnabled":true}""")
        assertEquals("NOTIFICATION_ERROR", preferences("""{"schemaVersion":2}""").code)
        assertEquals("NOTIFICATION_ERROR", preferences("""{"schemaVersion":1,"pad":"${"x".repeat(4096)}"}""").code)
        assertEquals("""{"schemaVersion":1,"quietEnabled":true}""", call { module.readPreferences(it) }.value)
    }

    @Test
    fun ringtonesPlayStopAndFollowTheAudioMode() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        fun ringFiles() = app.cacheDir.listFiles { file -> file.name.startsWith("ai-call-ring-") }!!.size
        val wav = Base64.encodeToString("RIFF".toByteArray() + ByteArray(60), Base64.DEFAULT)
        assertNull(call { module.playCallRingtone(wav, false, it) }.code)
        assertEquals(1, ringFiles())
        call { module.stopRingtone(it) }
        assertEquals(0, ringFiles())
        call { module.playCallRingtone(wav, true, it) }
        idle(5_000)
        assertEquals(0, ringFiles())
        assertEquals("NOTIFICATION_ERROR", call { module.playCallRingtone(Base64.encodeToString(ByteArray(64), Base64.DEFAULT), false, it) }.code)
        assertEquals("NOTIFICATION_ERROR", call { module.playCallRingtone(Base64.encodeToString("RIFF".toByteArray(), Base64.DEFAULT), false, it) }.code)
        assertNull(call { module.startRingtone(it) }.code)
        assertEquals(false, call { module.isInSystemCall(it) }.value)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertEquals(true, call { module.isInSystemCall(it) }.value)
    }

    @Test
    fun lockScreenTestNoticeIsScheduledPostedAndCancelled() {
        fun state() = call { module.testNotificationStatus(it) }.value
        call { module.scheduleTestNotification(it) }
        assertEquals("scheduled", state())
        assertEquals(true, ShadowPowerManager.getLatestWakeLock().isHeld)
        idle(5_000)
        assertEquals("submitted", state())
        assertEquals(1, shadow.allNotifications.size)
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld)
        call { module.cancelTestNotification(it) }
        assertEquals("cancelled" to 0, state() to shadow.allNotifications.size)
        call { module.scheduleTestNotification(it) }
        call { module.cancelTestNotification(it) }
        idle(5_000)
        assertEquals("cancelled" to 0, state() to shadow.allNotifications.size)
        shadow.setNotificationsEnabled(false)
        call { module.scheduleTestNotification(it) }
        idle(5_000)
        assertEquals("disabled", state())
    }
}
