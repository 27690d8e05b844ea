/*
 * Keeps the Firebase token state and a stored push binding, and turns incoming call payloads into
 * call offers for BallCallCore. register asks Firebase for a token and publishes the outcome
 * through volatile fields. state reads those fields back together with counters persisted in the
 * ball_fcm_binding preferences. configure must store a binding before receive accepts anything.
 * receive checks each payload against that binding, deduplicates it through a per-call journal
 * kept in the same preferences, and then either ends the visible call or begins a new one,
 * reporting failures as short codes in lastFailure rather than throwing.
 */
package com.beltaren.app

import android.content.Context
import android.content.pm.PackageManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

object BallFcmPush {
    private const val prefsName = "ball_fcm_binding"
    private const val key = "binding"
    private const val journalKey = "journal"
    @Volatile
    private var token: String? = null
    @Volatile
    private var tokenStatus = "waiting"
    @Volatile
    private var tokenFailure = ""
    /**
     * Each register call and each refreshed token increments this. A register callback or timeout
     * writes the status only while the generation it captured is still current.
     */
    @Volatile
    private var registrationGeneration = 0

    // Intentionally records nothing.
    @Synchronized
    fun diagnostic(
        context: Context,
        stage: String,
        id: String = "",
        kind: String = "",
        source: String = "fcm",
        attempt: Int = 0,
        detail: String = "",
        timing: Map<String, Long> = emptyMap(),
    ) {
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Read from the BallFcmEnvironment manifest meta-data; a missing entry or absent meta-data
     * bundle gives disabled. Only development and production enable token registration.
     */
    fun environment(context: Context): String =
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("BallFcmEnvironment") ?: "disabled"

    /**
     * A missing or unparsable stored value yields null, which receive reports as NO_BINDING.
     */
    fun binding(context: Context): JSONObject? = try {
        JSONObject(prefs(context).getString(key, "")!!)
    } catch (_: Exception) {
        null
    }

    /**
     * A non-null binding is validated with check, so an invalid one throws IllegalStateException
     * before anything is written; for example accountId must be 1 to 32 digits and environment
     * must equal the manifest value. Passing null removes the binding.
     */
    fun configure(context: Context, value: JSONObject?) {
        value?.let {
            check(it.optString("accountId").matches(Regex("[0-9]{1,32}")))
            check(it.optString("bindingId").matches(Regex("[0-9]{1,32}")))
            check(it.optLong("bindingVersion") > 0)
            check(it.optString("installationId").matches(Regex("[a-zA-Z0-9-]{8,80}")))
            check(it.optString("environment") == environment(context))
        }
        val previous = binding(context)
        // Binding identity is accountId, bindingId and bindingVersion. Going from a stored binding
        // to null counts as a change, while null to null does not. A change ends any FCM-sourced
        // offer and drops the journal, so entries recorded under the old binding no longer
        // deduplicate payloads.
        if (previous?.optString("accountId") != value?.optString("accountId") ||
            previous?.optString("bindingId") != value?.optString("bindingId") ||
            previous?.optLong("bindingVersion") != value?.optLong("bindingVersion")
        ) {
            if (BallCallCore.offer?.optString("source") == "fcm") BallCallCore.end("binding-changed")
            prefs(context).edit().remove(journalKey).commit()
        }
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(
            prefs(context).edit().apply {
                if (value == null) remove(key) else putString(key, value.toString())
            }.commit(),
        )
    }

    fun state(context: Context) = Arguments.createMap().apply {
        // Status is reported as disabled whenever the environment is not development or
        // production, whatever tokenStatus holds.
        putString("status", if (environment(context) in listOf("development", "production")) tokenStatus else "disabled")
        putString("environment", environment(context))
        putString("tokenFailure", tokenFailure)
        token?.let { putString("token", it) }
        val preferences = prefs(context)
        putInt("transportReceivedCount", preferences.getInt("transportReceivedCount", 0))
        putString("lastTransportAt", preferences.getString("lastTransportAt", ""))
        putString("lastEnvelope", preferences.getString("lastEnvelope", ""))
        putString("lastPriority", preferences.getString("lastPriority", ""))
        putInt("receivedCount", preferences.getInt("receivedCount", 0))
        putString("lastCallId", preferences.getString("lastCallId", ""))
        putString("lastEvent", preferences.getString("lastEvent", ""))
        putString("lastFailure", preferences.getString("lastFailure", ""))
    }

    fun register(context: Context, promise: Promise) {
        if (environment(context) !in listOf("development", "production")) {
            promise.resolve(null)
            return
        }
        // Capturing the new generation lets the later callbacks tell whether a newer register call
        // or refresh superseded this one.
        val generation = registrationGeneration + 1
        registrationGeneration = generation
        // Ensures that exactly one of the timeout, the Firebase callback or the catch block
        // resolves the promise; the latter two also cancel the timeout.
        val completed = AtomicBoolean(false)
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) {
                if (registrationGeneration == generation) {
                    tokenStatus = "failed"
                    tokenFailure = "TOKEN_REQUEST_TIMEOUT"
                }
                promise.resolve(null)
            }
        }
        // After 45 s the promise resolves anyway. The status becomes TOKEN_REQUEST_TIMEOUT only if
        // no newer register call or token refresh has come.
        BallCallCore.handler.postDelayed(timeout, 45_000)
        try {
            // initializeApp returns null when no Firebase options can be found; check turns that
            // into an exception handled below as SDK_INITIALIZATION_FAILED.
            check(FirebaseApp.initializeApp(context) != null)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (registrationGeneration != generation) {
                    if (completed.compareAndSet(false, true)) {
                        BallCallCore.handler.removeCallbacks(timeout)
                        promise.resolve(null)
                    }
                    return@addOnCompleteListener
                }
                tokenStatus = if (task.isSuccessful && !task.result.isNullOrBlank()) {
                    "ready"
                } else {
                    "failed"
                }
                // Walks the exception and up to five nested causes. The first tag in the order
                // below found in any message wins, so a chain mentioning both
                // SERVICE_NOT_AVAILABLE and BAD_CONFIG reports SERVICE_NOT_AVAILABLE. A successful
                // task with a blank token has no causes and ends as TOKEN_REQUEST_FAILED.
                val failureCauses = generateSequence<Throwable>(task.exception) { it.cause }.take(6).toList()
                tokenFailure = when {
                    tokenStatus == "ready" -> ""
                    failureCauses.any { it.message?.contains("SERVICE_NOT_AVAILABLE") == true } ->
                        "SERVICE_NOT_AVAILABLE"
                    failureCauses.any { it.message?.contains("AUTHENTICATION_FAILED") == true } ->
                        "AUTHENTICATION_FAILED"
                    failureCauses.any { it.message?.contains("BAD_CONFIG") == true } ->
                        "BAD_CONFIG"
                    failureCauses.any { it.message?.contains("API_KEY_INVALID") == true } ->
                        "API_KEY_INVALID"
                    failureCauses.any { it.message?.contains("TOO_MANY_REQUESTS") == true } ->
                        "TOO_MANY_REQUESTS"
                    else -> "TOKEN_REQUEST_FAILED"
                }
                token = if (tokenStatus == "ready") task.result else null
                if (completed.compareAndSet(false, true)) {
                    BallCallCore.handler.removeCallbacks(timeout)
                    promise.resolve(null)
                }
            }
        } catch (_: Exception) {
            // Also reached if getInstance or addOnCompleteListener throws.
            token = null
            tokenStatus = "failed"
            tokenFailure = "SDK_INITIALIZATION_FAILED"
            if (completed.compareAndSet(false, true)) {
                BallCallCore.handler.removeCallbacks(timeout)
                promise.resolve(null)
            }
        }
    }

    /**
     * A refreshed token clears the last failure and supersedes any pending register call, so its
     * timeout or late callback no longer changes the status.
     */
    fun refreshed(value: String) {
        registrationGeneration++
        token = value
        tokenStatus = "ready"
        tokenFailure = ""
    }

    /**
     * Counts every FCM message, call or not, before any parsing. A message without a call envelope
     * sets UNSUPPORTED_ENVELOPE, while a call envelope clears lastFailure so that receive can
     * store its own outcome.
     */
    fun transportReceived(
        context: Context,
        hasCall: Boolean,
        high: Boolean,
        sentAtMs: Long,
        ttlSeconds: Int,
    ) {
        val preferences = prefs(context)
        preferences.edit()
            .putInt("transportReceivedCount", preferences.getInt("transportReceivedCount", 0) + 1)
            .putString("lastTransportAt", System.currentTimeMillis().toString())
            .putString("lastEnvelope", if (hasCall) "call" else "other")
            .putString("lastPriority", if (high) "high" else "normal")
            .putString("lastFailure", if (hasCall) "" else "UNSUPPORTED_ENVELOPE")
            .commit()
        diagnostic(
            context,
            "transport",
            detail = if (high) "high" else "normal",
            timing = mapOf("sentAtMs" to sentAtMs, "ttlSeconds" to ttlSeconds.toLong()),
        )
    }

    /**
     * Records that the main-thread handoff did not finish in time.
     */
    fun dispatchFailed(context: Context) {
        prefs(context).edit().putString("lastFailure", "DISPATCH_TIMEOUT").commit()
    }

    fun receive(context: Context, raw: String?, highPriority: Boolean) {
        val preferences = prefs(context)
        // Local overload that fills the call id and type from the payload and defaults attempt to
        // the payload's attempt field.
        fun diagnostic(
            payload: JSONObject,
            stage: String,
            source: String = "fcm",
            attempt: Int = payload.optInt("attempt"),
            detail: String = "",
            timing: Map<String, Long> = emptyMap(),
        ): Unit = diagnostic(
            context,
            stage,
            payload.optString("call_id"),
            payload.optString("type"),
            source,
            attempt,
            detail,
            timing,
        )
        // A null payload is ignored without touching lastFailure.
        if (raw == null) return
        // Payloads over 8192 characters are refused before parsing.
        if (raw.length > 8192) {
            preferences.edit().putString("lastFailure", "INVALID_PAYLOAD").apply()
            return
        }
        try {
            val payload = JSONObject(raw)
            val savedBinding = binding(context)
            if (savedBinding == null) {
                preferences.edit().putString("lastFailure", "NO_BINDING").apply()
                return
            }
            // Shifts the local clock by the binding's serverOffsetMs to estimate server time; with
            // an offset of 2000 and a local clock of 100000, verifiedNow is 102000.
            val verifiedNow = System.currentTimeMillis() + savedBinding.optLong("serverOffsetMs")
            val timing = buildMap<String, Long> {
                put("verifiedNowMs", verifiedNow)
                put("serverOffsetMs", savedBinding.optLong("serverOffsetMs"))
                payload.opt("issued_at_ms").let {
                    if (it is Number) put("issuedAtMs", it.toLong())
                }
                payload.opt("ring_expires_at_ms").let {
                    if (it is Number) put("expiresAtMs", it.toLong())
                }
            }
            diagnostic(
                payload,
                "payload",
                detail = if (highPriority) "high" else "normal",
                timing = timing,
            )
            // A non-null result is a rejection code. It is stored as lastFailure, and the payload
            // goes no further and is never journaled.
            BallCallPayload.rejection(
                payload.toMap(),
                savedBinding.toMap(),
                verifiedNow,
            )?.let {
                diagnostic(payload, "rejected", detail = it, timing = timing)
                preferences.edit().putString("lastFailure", it).apply()
                return
            }
            val callId = payload.getString("call_id")
            val callUuid = payload.getString("call_uuid")
            // The payload counts as received once it passes validation, even if it is deduplicated
            // or downgraded below.
            preferences.edit()
                .putInt("receivedCount", preferences.getInt("receivedCount", 0) + 1)
                .putString("lastCallId", callId)
                .putString("lastEvent", payload.getString("type"))
                .putString("lastFailure", "")
                .apply()
            // An unreadable journal starts over as empty rather than failing the payload.
            val journal = try {
                JSONObject(preferences.getString(journalKey, "{}")!!)
            } catch (_: Exception) {
                JSONObject()
            }
            val current = journal.optJSONObject(callId)
            val attempt = payload.getInt("attempt")
            val revision = payload.getLong("call_revision")
            if (current != null) {
                val oldAttempt = current.getInt("attempt")
                val oldRevision = current.getLong("revision")
                // Accepts a payload only if neither attempt nor revision goes backwards. With an
                // open entry of attempt 2 and revision 5: attempt 3 is accepted, and attempt 2
                // with revision 6 is accepted. Attempt 2 with revision 5 is accepted only for a
                // type other than call.incoming. After a closed entry, anything for attempt 2 is
                // dropped, and attempt 1 is always dropped.
                val add = attempt >= oldAttempt && revision >= oldRevision && (
                    attempt != oldAttempt || (
                        !current.optBoolean("closed") && (
                            payload.getString("type") != "call.incoming" || revision != oldRevision
                            )
                        )
                    )
                if (!add) {
                    diagnostic(
                        payload,
                        "deduplicated",
                        attempt = attempt,
                    )
                    return
                }
            }
            // Only call.closed marks the entry closed; every other type goes on to presentation
            // below.
            val terminal = payload.getString("type") == "call.closed"
            journal.put(
                callId,
                JSONObject()
                    .put("attempt", attempt)
                    .put("revision", revision)
                    .put("closed", terminal),
            )
            // Keep only the most recent 32 calls in the journal.
            while (journal.length() > 32) journal.remove(journal.keys().next())
            // The journal is committed synchronously before the call is ended or begun.
            preferences.edit().putString(journalKey, journal.toString()).commit()
            if (terminal) {
                diagnostic(payload, "control", attempt = attempt)
                val visible = BallCallCore.offer
                // Ends the call only when id, uuid (ignoring case) and attempt all match the
                // visible offer. A close for a different attempt is journaled but leaves the
                // current offer unchanged.
                if (visible != null && visible.optString("id") == callId &&
                    visible.optString("uuid").equals(callUuid, true)
                ) {
                    if (visible.optInt("attempt") == attempt) {
                        // An answered_elsewhere close is ignored once the call has left the
                        // ringing phase.
                        if (
                            payload.optString("reason") == "answered_elsewhere" &&
                            BallCallCore.phase != "ringing"
                        ) {
                            return
                        }
                        BallCallCore.end("remote-ended")
                    }
                }
                return
            }
            // A normal-priority incoming payload is not presented.
            if (!highPriority) {
                preferences.edit().putString("lastFailure", "PRIORITY_DOWNGRADED").apply()
                return
            }
            BallCallCore.bind(context, savedBinding.getString("accountId"))
            // ring_expires_at_ms is in server time, and subtracting serverOffsetMs converts it to
            // the local clock, so 102000 with an offset of 2000 gives an expiresAt of 100000.
            val serverExpiry = payload.getLong("ring_expires_at_ms")
            BallCallCore.begin(
                context,
                JSONObject()
                    .put("id", callId)
                    .put("uuid", callUuid)
                    .put("source", "fcm")
                    .put("accountId", savedBinding.getString("accountId"))
                    .put("installationId", savedBinding.getString("installationId"))
                    .put("bindingId", savedBinding.getString("bindingId"))
                    .put("bindingVersion", savedBinding.getLong("bindingVersion"))
                    .put("attempt", attempt)
                    .put("callRevision", revision)
                    .put("expiresAt", serverExpiry - savedBinding.optLong("serverOffsetMs"))
                    .put("acceptKey", "accept-${java.util.UUID.randomUUID()}"),
            )
        } catch (error: Exception) {
            // Exact simple class names are matched first, so a subclass of SecurityException falls
            // through to the message codes. A JSONException from a missing field or malformed JSON
            // ends as PRESENTATION_UNAVAILABLE.
            val failure = when (error.javaClass.simpleName) {
                "ForegroundServiceStartNotAllowedException" -> "FGS_START_DENIED"
                "SecurityException" -> "SYSTEM_SECURITY_DENIED"
                else -> when (error.message) {
                "Invalid push binding", "Invalid call binding" -> "BINDING_MISMATCH"
                "Call expired" -> "CALL_EXPIRED"
                "Call notifications disabled" -> "NOTIFICATIONS_DISABLED"
                "Call already in progress" -> "LOCAL_CALL_BUSY"
                "Another system call" -> "SYSTEM_CALL_BUSY"
                else -> "PRESENTATION_UNAVAILABLE"
                }
            }
            diagnostic(
                context,
                "receive-failed",
                detail = failure,
            )
            preferences.edit().putString("lastFailure", failure).apply()
        }
    }

    /**
     * Values are taken with opt, so JSON nulls come through as JSONObject.NULL.
     */
    private fun JSONObject.toMap(): Map<String, Any> =
        keys().asSequence().associateWith { key -> opt(key) }
}
