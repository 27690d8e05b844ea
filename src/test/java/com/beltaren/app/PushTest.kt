package com.beltaren.app

import android.os.Bundle
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val calls = Calls()
    private val maps = bridgeMaps()
    private val service = Robolectric.setupService(BallFirebaseMessagingService::class.java)
    private val binding = JSONObject("""{"accountId":"7","bindingId":"5","bindingVersion":1,"installationId":"install-0001",
        "environment":"development","available":true,"serverOffsetMs":2500}""")

    @After
    fun close() { calls.close(); maps.close() }

    private fun state() = calls.call { calls.module.pushState(it) }.value as JavaOnlyMap
    private fun configure(value: JSONObject?) = calls.call { calls.module.configurePush(value?.toString(), it) }

    private fun payload(type: String = "call.incoming", vararg changes: Pair<String, Any>): JSONObject {
        val now = System.currentTimeMillis() + 2500
        return JSONObject().put("version", 2).put("type", type).put("account_id", "7").put("installation_id", "install-0001")
            .put("binding_id", "5").put("binding_version", 1).put("call_id", "41").put("call_uuid", "0b4d1a52-6a0e-4c4e-9f4e-2f0a1b2c3d4e")
            .put("delivery_id", "9c1e2f3a-4b5c-4d6e-8f70-112233445566").put("attempt", 1).put("call_revision", 1)
            .put("issued_at_ms", now).put("ring_expires_at_ms", now + 60_000).put("reason", "timeout")
            .apply { changes.forEach { put(it.first, it.second) } }
    }

    private fun send(payload: JSONObject?) = send(payload, "high")

    private fun send(payload: JSONObject?, priority: String) {
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.priority", priority)
            payload?.let { putString("ball_call", it.toString()) }
        }))
        calls.services(); idle()
    }

    @Test
    fun configureStoresValidBindingsAndAChangeEndsTheFcmCall() {
        configure(binding)
        assertEquals("5", BallFcmPush.binding(app)!!.getString("bindingId"))
        assertEquals("CALL_UNAVAILABLE", configure(JSONObject(binding.toString()).put("accountId", "x7")).code)
        assertEquals("CALL_UNAVAILABLE", configure(JSONObject(binding.toString()).put("environment", "production")).code)
        assertEquals("7", BallFcmPush.binding(app)!!.getString("accountId"))
        send(payload())
        assertEquals("fcm", BallCallCore.offer!!.getString("source"))
        configure(JSONObject(binding.toString()).put("bindingVersion", 2))
        assertEquals("binding-changed", calls.reason())
        configure(binding)
        send(payload())
        assertEquals("ringing", BallCallCore.phase)
    }

    @Test
    fun registerAndTokens() {
        calls.call { calls.module.registerPush(it) }
        assertEquals("failed" to "SDK_INITIALIZATION_FAILED", state().getString("status") to state().getString("tokenFailure"))
        service.onNewToken("token-1")
        assertEquals("ready" to "token-1", state().getString("status") to state().getString("token"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("BallFcmEnvironment", "disabled")
        val promise = TestPromise().also { BallFcmPush.register(app, it) }
        assertEquals(true, promise.settled)
        assertEquals("disabled", state().getString("status"))
    }

    @Test
    fun messagesRingDeduplicateAndClose() {
        configure(binding)
        send(null)
        assertEquals("other" to 1, state().getString("lastEnvelope") to state().getInt("transportReceivedCount"))
        send(payload(), "normal")
        assertEquals("PRIORITY_DOWNGRADED" to "normal", state().getString("lastFailure") to state().getString("lastPriority"))
        val ring = payload("call.incoming", "call_revision" to 2).also(::send)
        assertEquals("ringing", BallCallCore.phase)
        assertEquals(ring.getLong("ring_expires_at_ms") - 2500, BallCallCore.offer!!.getLong("expiresAt"))
        send(payload("call.closed", "call_revision" to 2))
        assertEquals("remote-ended", calls.reason())
        send(payload("call.incoming", "call_revision" to 2))
        assertEquals("ended", BallCallCore.phase)
        send(payload("call.incoming", "attempt" to 2, "call_revision" to 2))
        calls.tap("接听")
        send(payload("call.closed", "attempt" to 2, "call_revision" to 2, "reason" to "answered_elsewhere"))
        assertEquals("answering", BallCallCore.phase)
    }

    @Test
    fun rejectedPayloadsRecordTheirCode() {
        configure(binding)
        mapOf(
            "INVALID_VERSION_OR_KIND" to payload("call.ringing"),
            "ACCOUNT_OR_INSTALLATION_MISMATCH" to payload("call.incoming", "account_id" to "8"),
            "INVALID_CALL_IDENTIFIERS" to payload("call.incoming", "call_id" to "x41"),
            "BINDING_VERSION_MISMATCH" to payload("call.incoming", "binding_version" to 2),
            "INVALID_ROUND" to payload("call.incoming", "attempt" to 0),
            "STALE_MESSAGE" to payload("call.incoming", "issued_at_ms" to 1),
            "RING_EXPIRED" to payload("call.incoming", "ring_expires_at_ms" to 2),
            "INVALID_CLOSE_REASON" to payload("call.closed", "reason" to "lost"),
        ).forEach { (code, payload) ->
            send(payload)
            assertEquals(code, state().getString("lastFailure"))
        }
    }
}
