package com.beltaren.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import java.util.UUID

/**
 * The one incoming call: offer -> reporting -> ringing (BallCallService) -> answering -> active ->
 * ended. Everything here runs on the main thread through handler, and every change of phase or
 * offer calls each listener.
 */
object BallCallCore {
    val handler = Handler(Looper.getMainLooper())
    val listeners = mutableListOf<() -> Unit>()
    var offer: JSONObject? = null
        private set
    var phase = "idle"
        private set
    val key get() = offer?.optString("acceptKey") ?: ""
    val isTest get() = offer?.optString("source") == "test"
    private var account: String? = null
    private var reason = ""
    private var context: Context? = null
    private var service: BallCallService? = null
    private val timeout = Runnable { end("timeout") }
    // A scheduled test call reports once its delay is over; a failure to start the service drops it.
    private val scheduled = Runnable { try { report() } catch (_: Exception) {} }

    private fun changed() = listeners.toList().forEach { it() }

    /**
     * A live call of another account, or any live call once signed out (null), ends.
     */
    fun bind(context: Context, accountId: String?) {
        account = accountId
        if (offer != null && (accountId == null || offer?.optString("accountId") != accountId)) end("account-changed")
    }

    /**
     * The messages are matched by BallFcmPush.receive, so they must stay exactly as written. The same
     * call again (same id and uuid) replaces the offer and rings again, unless it was answered.
     */
    fun begin(context: Context, next: JSONObject, delayMillis: Long = 0) {
        check(account != null && next.optString("accountId") == account) { "Invalid call binding" }
        if (next.optString("source") == "fcm") {
            val binding = BallFcmPush.binding(context)
            check(
                binding != null && next.optString("installationId") == binding.optString("installationId") &&
                    next.optString("bindingId") == binding.optString("bindingId") &&
                    next.optLong("bindingVersion") == binding.optLong("bindingVersion"),
            ) { "Invalid push binding" }
        }
        check(BallCallPayload.ringDurationMillis(next.optLong("expiresAt"), System.currentTimeMillis()) > 0) { "Call expired" }
        check(NotificationManagerCompat.from(context).areNotificationsEnabled()) { "Call notifications disabled" }
        offer?.let {
            check(it.optString("id") == next.optString("id") && it.optString("uuid").equals(next.optString("uuid"), true)) { "Call already in progress" }
        }
        check(!inSystemCall(context)) { "Another system call" }
        if (phase in listOf("answering", "active")) return
        this.context = context.applicationContext
        offer = next
        handler.removeCallbacks(timeout)
        handler.removeCallbacks(scheduled)
        if (delayMillis > 0) {
            phase = "scheduled"
            handler.postDelayed(scheduled, delayMillis)
            changed()
        } else report()
    }

    private fun report() {
        val context = context ?: return
        phase = "reporting"
        changed()
        try {
            ContextCompat.startForegroundService(context, Intent(context, BallCallService::class.java))
        } catch (error: Exception) {
            offer = null
            phase = "idle"
            changed()
            throw error
        }
    }

    /**
     * A test call of the bound account that rings after 5 s, time enough to lock the screen.
     */
    fun scheduleTest(context: Context) {
        val uuid = UUID.randomUUID().toString()
        begin(
            context,
            JSONObject()
                .put("id", "test")
                .put("uuid", uuid)
                .put("source", "test")
                .put("accountId", account)
                .put("expiresAt", System.currentTimeMillis() + 35_000)
                .put("acceptKey", "accept-$uuid"),
            5_000,
        )
    }

    /**
     * Called by the call service once it is in the foreground; returns the offer to ring for, or
     * null when there is none left to report.
     */
    fun ringing(service: BallCallService): JSONObject? {
        val current = offer?.takeIf { phase == "reporting" } ?: return null
        this.service = service
        phase = "ringing"
        handler.postDelayed(timeout, BallCallPayload.ringDurationMillis(current.optLong("expiresAt"), System.currentTimeMillis()))
        changed()
        return current
    }

    fun answer(context: Context) {
        if (phase != "ringing") return
        handler.removeCallbacks(timeout)
        phase = "answering"
        changed()
        try {
            BallCallRuntime.start(context, key)
        } catch (_: Exception) {
            end("runtime-unavailable")
            return
        }
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    fun connected(id: String) {
        if (phase != "answering" || offer?.optString("id") != id) return
        phase = "active"
        changed()
    }

    fun end(reason: String) {
        if (offer == null) return
        val runtime = phase in listOf("answering", "active")
        handler.removeCallbacks(timeout)
        handler.removeCallbacks(scheduled)
        offer = null
        phase = "ended"
        this.reason = reason
        service?.stop()
        service = null
        if (runtime) BallCallRuntime.releaseAfterCall()
        changed()
    }

    fun snapshot(): WritableMap = Arguments.createMap().apply {
        putString("phase", phase)
        putString("key", key)
        putString("reason", reason)
        offer?.let { offer ->
            offer.keys().forEach { name ->
                when (val value = offer.get(name)) {
                    is Boolean -> putBoolean(name, value)
                    is Number -> putDouble(name, value.toDouble())
                    else -> putString(name, value.toString())
                }
            }
        }
    }

    fun readiness(context: Context): JSONObject = JSONObject()
        .put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled())
        .put("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent())
        .put("systemCall", inSystemCall(context))

    private fun inSystemCall(context: Context) =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_IN_CALL
}
