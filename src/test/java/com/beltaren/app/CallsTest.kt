package com.beltaren.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.appregistry.AppRegistry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val calls = Calls()
    private val maps = bridgeMaps()

    @After
    fun close() { calls.close(); maps.close() }

    private fun ring(id: String = "41") {
        calls.call { calls.module.bind("7", it) }
        val presented = calls.call { calls.module.present(offer(id), it) }
        assertTrue(presented.settled && presented.code == null)
    }

    @Test
    fun presentRingsAndAnswerStartsTheHeadlessTask() {
        val registry = Mockito.mock(AppRegistry::class.java)
        val react = Mockito.mock(ReactContext::class.java)
        Mockito.`when`(react.hasActiveReactInstance()).thenReturn(true)
        Mockito.`when`(react.getJSModule(AppRegistry::class.java)).thenReturn(registry)
        Mockito.`when`((app as TestApplication).reactHost.currentReactContext).thenReturn(react)
        ring()
        assertEquals("ringing", BallCallCore.phase)
        assertEquals(1, calls.notifications().size)
        assertTrue("BallSystemCallChanged" in calls.context.events)
        calls.tap("接听")
        idle(50)
        assertEquals("answering", BallCallCore.phase)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val task = Mockito.mockingDetails(registry).invocations.single().arguments
        assertEquals("BallAndroidCall" to "accept-41", task[1] to (task[2] as JavaOnlyMap).getString("key"))
        calls.call { calls.module.connected("41", it) }
        assertEquals("active", BallCallCore.phase)
        calls.call { calls.module.end("40", it) }
        assertEquals("active", BallCallCore.phase)
        calls.call { calls.module.end("41", it) }
        assertEquals("ended", (calls.call { calls.module.snapshot(it) }.value as JavaOnlyMap).getString("phase"))
        assertEquals(0, calls.notifications().size)
    }

    @Test
    fun declineTimeoutAndAccountChangeEndTheCall() {
        ring()
        calls.tap("拒绝")
        assertEquals("declined", calls.reason())
        assertEquals(0, calls.notifications().size)
        ring()
        idle(60_000)
        assertEquals("timeout", calls.reason())
        ring()
        calls.call { calls.module.bind("8", it) }
        assertEquals("ended", BallCallCore.phase)
    }

    @Test
    fun beginRefusesWithTheMessagesThatPushMaps() {
        fun refusal(offer: JSONObject) = runCatching { BallCallCore.begin(app, offer) }.exceptionOrNull()?.message
        fun changed(vararg changes: Pair<String, Any>) = JSONObject(offer().toHashMap()).apply { changes.forEach { put(it.first, it.second) } }
        calls.call { calls.module.bind("7", it) }
        assertEquals("Invalid call binding", refusal(changed("accountId" to "8")))
        assertEquals("Invalid push binding", refusal(changed("source" to "fcm")))
        assertEquals("Call expired", refusal(changed("expiresAt" to 1)))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("Call notifications disabled", refusal(changed()))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        ring()
        assertEquals("Call already in progress", refusal(changed("id" to "42")))
        assertEquals("CALL_UNAVAILABLE", calls.call { calls.module.present(offer("42"), it) }.code)
        calls.call { calls.module.end("41", it) }
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertEquals("Another system call", refusal(changed()))
        assertEquals(true, JSONObject(calls.call { calls.module.readiness(it) }.value as String).getBoolean("systemCall"))
    }

    @Test
    fun testCallIsScheduledThenRingsAndCancels() {
        calls.call { calls.module.bind("7", it) }
        calls.call { calls.module.scheduleTest(it) }
        assertEquals("scheduled", BallCallCore.phase)
        idle(5_000)
        calls.services()
        assertEquals("ringing", BallCallCore.phase)
        calls.call { calls.module.cancelTest(it) }
        assertEquals("test-ended", calls.reason())
    }

    @Test
    fun openSettingsOpensFullScreenAndNotificationScreens() {
        calls.call { calls.module.openSettings("fullScreen", it) }
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        calls.call { calls.module.openSettings("notifications", it) }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
