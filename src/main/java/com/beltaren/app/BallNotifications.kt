/*
 * React Native bridge module that plays a looping call ringtone, stores notification preferences,
 * reports permission and channel status, and posts local notifications described by JSON. Ringtone
 * and test-notification state is changed inside blocks synchronized on the module instance, and
 * timeouts run on one main-looper Handler. silenceRingtone bumps a generation counter so a
 * deadline scheduled for an earlier ringtone does nothing. The JS display call and the delayed
 * lock-screen test both go through displayNotice and read the same stored preferences JSON. Bridge
 * methods wrap their work in perform, so a thrown exception becomes a promise rejection.
 */
package com.beltaren.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.io.File
import java.util.Calendar

class BallNotifications(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Shared by ringtone deadlines and the delayed test notice, so both callbacks run on the main
     * thread.
     */
    private val ringtoneHandler = Handler(Looper.getMainLooper())
    private val preferences = context.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )
    private var customRingtone: MediaPlayer? = null
    private var ringtoneFile: File? = null
    private var ringtoneDeadline: Runnable? = null
    private var callRingtone: Ringtone? = null
    /**
     * Captured when a deadline is scheduled and bumped by every silenceRingtone, so a deadline
     * that fires after its ringtone was stopped or replaced finds a different value and leaves the
     * newer ringtone playing.
     */
    private var ringtoneGeneration = 0
    private var notificationTest: Runnable? = null
    private var notificationTestWakeLock: PowerManager.WakeLock? = null

    /**
     * Volatile because testNotificationStatus reads it without taking the lock.
     */
    @Volatile
    private var notificationTestState = "idle"
    private val notificationTestId = "debug:lockscreen-message"
    /**
     * Insertion order fixes the order of channel creation and of the status map; keys are the
     * accepted notice kinds, values are channel names and the fallback notification titles.
     */
    private val kinds = linkedMapOf(
        "reminder" to "开赛与赛事变更",
        "ai" to "AI 回复与分析",
        "account" to "账号与服务",
        "system" to "重要公告",
        "updates" to "应用下载状态",
        "live" to "比赛实时动态",
        "prediction" to "模型与方案",
        "news" to "球队资讯",
    )

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun startRingtone(promise: Promise) {
        // An empty payload selects the system default ringtone with the 30 s limit.
        playCallRingtone("", false, promise)
    }

    @ReactMethod
    fun playCallRingtone(
        encoded: String,
        preview: Boolean,
        promise: Promise
    ) {
        perform(promise) {
            synchronized(this) {
                // Clears any earlier player, temp file and deadline before new ones are stored in
                // the same fields.
                silenceRingtone()
                try {
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    if (encoded.isEmpty()) {
                        val ringtone = RingtoneManager.getRingtone(
                            context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        ) ?: error("Default ringtone unavailable")
                        ringtone.audioAttributes = attributes
                        // The looping setter exists only from API 28; on older devices the default
                        // ringtone plays once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = true
                        callRingtone = ringtone
                        ringtone.play()
                    } else {
                        val bytes = Base64.decode(encoded, Base64.DEFAULT)
                        // Accepts 45 to 192,044 decoded bytes that begin with "RIFF"; anything
                        // else throws IllegalArgumentException, which the catch turns into a
                        // rejection.
                        require(
                            bytes.size in 45 until 192_045 && bytes.copyOfRange(0, 4)
                                .toString(Charsets.US_ASCII) == "RIFF"
                        )
                        val audioManager =
                            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // In silent or vibrate mode no player is created, yet a deadline is still
                        // scheduled and the promise resolves.
                        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                            val file = File.createTempFile("ai-call-ring-", ".wav", context.cacheDir)
                            // File and player go into fields before writing and preparing, so a
                            // failure at any later step is cleaned up by silenceRingtone in the
                            // catch.
                            ringtoneFile = file
                            file.writeBytes(bytes)
                            val player = MediaPlayer()
                            customRingtone = player
                            player.apply {
                                setAudioAttributes(attributes)
                                setDataSource(file.absolutePath)
                                isLooping = true
                                // Inside apply the receiver is the player, hence the labelled
                                // lock; the identity check keeps a late error from an old player
                                // from stopping a newer one, and returning true marks the error
                                // handled.
                                setOnErrorListener { player, _, _ ->
                                    synchronized(this@BallNotifications) {
                                        if (customRingtone === player) silenceRingtone()
                                    }
                                    true
                                }
                                prepare()
                                start()
                            }
                        }
                    }
                    // Read after silenceRingtone has bumped the counter: if it is 3 here and
                    // stopRingtone later makes it 4, this deadline compares 3 with 4 and does
                    // nothing.
                    val generation = ringtoneGeneration
                    val deadline = Runnable {
                        synchronized(this) { if (generation == ringtoneGeneration) silenceRingtone() }
                    }
                    ringtoneDeadline = deadline
                    // Previews stop after 5 s, calls after 30 s.
                    ringtoneHandler.postDelayed(deadline, if (preview) 5000 else 30000)
                } catch (error: Exception) {
                    // Undoes any partial setup before rethrowing, so perform still rejects.
                    silenceRingtone()
                    throw error
                }
            }
            null
        }
    }

    @ReactMethod
    fun stopRingtone(promise: Promise) {
        perform(promise) {
            synchronized(this) { silenceRingtone() }
            null
        }
    }

    /**
     * Callers hold the module lock; every field is nullable, so calling it with nothing playing is
     * harmless.
     */
    private fun silenceRingtone() {
        ringtoneGeneration += 1
        ringtoneDeadline?.let(ringtoneHandler::removeCallbacks)
        ringtoneDeadline = null
        callRingtone?.stop()
        callRingtone = null
        customRingtone?.release()
        customRingtone = null
        ringtoneFile?.delete()
        ringtoneFile = null
    }

    @ReactMethod
    fun isInSystemCall(promise: Promise) {
        // Resolves true only for MODE_IN_CALL; other modes, such as MODE_IN_COMMUNICATION, give
        // false.
        perform(promise) {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode ==
                AudioManager.MODE_IN_CALL
        }
    }

    /**
     * Stops sound and any pending test notice when the bridge tears down the module, before the
     * base class teardown.
     */
    override fun invalidate() {
        synchronized(this) {
            silenceRingtone()
            stopNotificationTest()
        }
        super.invalidate()
    }

    private fun getManager(): NotificationManagerCompat {
        return NotificationManagerCompat.from(context)
    }

    private fun channel(kind: String): String {
        // For example "reminder" gives "ball_v1_reminder".
        return "ball_v1_$kind"
    }

    /**
     * Called before each status read and each display; "updates" gets low importance and every
     * other kind default.
     */
    private fun channels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager: NotificationManager =
                context.getSystemService(NotificationManager::class.java)
            kinds.forEach { (kind, name) ->
                manager.createNotificationChannel(
                    NotificationChannel(
                        channel(kind),
                        name,
                        if (kind == "updates") NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
        }
    }

    /**
     * The block's value, null included, resolves the promise; any Exception rejects it with code
     * NOTIFICATION_ERROR and a fixed message.
     */
    private fun perform(promise: Promise, block: () -> Any?) {
        try {
            promise.resolve(block())
        } catch (error: Exception) {
            promise.reject("NOTIFICATION_ERROR", "通知操作未完成", error)
        }
    }

    @ReactMethod
    fun readPreferences(promise: Promise) {
        perform(promise) {
            // Resolves null until savePreferences has stored something.
            preferences.getString("preferences", null)
        }
    }

    @ReactMethod
    fun savePreferences(json: String, promise: Promise) {
        perform(promise) {
            // Malformed JSON throws here too; commit writes synchronously, and check turns a
            // failed write into a rejection.
            require(json.length <= 4096 && JSONObject(json).optInt("schemaVersion") == 1)
            check(preferences.edit().putString("preferences", json).commit())
            null
        }
    }

    @ReactMethod
    fun status(promise: Promise) {
        perform(promise) {
            channels()
            val result = Arguments.createMap()
            val enabled = getManager().areNotificationsEnabled()
            result.putBoolean("enabled", enabled)
            // Example: on API 34 with notifications off, no recorded request and no rationale, the
            // status is "not_determined"; below API 33 a disabled app is simply "denied".
            result.putString("status", if (enabled) "authorized" else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val requested = preferences.getBoolean(PERMISSION_REQUESTED, false)
                // With no current activity the rationale counts as false.
                val rationale = context.currentActivity?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true
                if (requested || rationale) "denied" else "not_determined"
            } else "denied")
            val channels = Arguments.createMap()
            kinds.keys.forEach { kind ->
                val notificationChannel =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getManager().getNotificationChannel(channel(kind))
                    } else null
                // A kind reads as enabled unless its channel exists with IMPORTANCE_NONE, so below
                // API 26, where the channel is null, every kind is true.
                channels.putBoolean(
                    kind,
                    !(notificationChannel != null && notificationChannel.importance == NotificationManager.IMPORTANCE_NONE)
                )
            }
            result.putMap("channels", channels)
            result
        }
    }

    @ReactMethod
    fun markPermissionRequested(promise: Promise) {
        perform(promise) {
            // Unlike savePreferences this writes asynchronously with apply.
            preferences.edit().putBoolean(PERMISSION_REQUESTED, true).apply()
            null
        }
    }

    @ReactMethod
    fun settings(promise: Promise) {
        perform(promise) {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            )
            // Needed because the activity is started from a non-activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        }
    }

    @ReactMethod
    fun cancel(id: String, promise: Promise) {
        perform(promise) {
            // Tag id with numeric id 0 matches how displayNotice posts, so this removes that
            // notice.
            getManager().cancel(id, 0)
            null
        }
    }

    @ReactMethod
    fun clear(promise: Promise) {
        perform(promise) {
            getManager().cancelAll()
            null
        }
    }

    /**
     * Posts the lock-screen test notice after 5 s, time enough to lock the screen, holding a wake
     * lock until then; a second call replaces the first.
     */
    @ReactMethod
    fun scheduleTestNotification(promise: Promise) {
        perform(promise) {
            synchronized(this) {
                stopNotificationTest()
                // Any earlier test is cancelled first; the 60 s timeout frees the wake lock even
                // if the callback never runs.
                notificationTestWakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ball:notification-test").apply { acquire(60_000) }
                notificationTest = Runnable { sendTestNotification(this) }.also { ringtoneHandler.postDelayed(it, 5_000) }
                notificationTestState = "scheduled"
            }
            null
        }
    }

    /**
     * Runs on the main thread 5 s after scheduling, then sets the state to "submitted", "disabled"
     * or "failed", and in every case clears the runnable and frees the wake lock.
     */
    private fun sendTestNotification(notifications: BallNotifications) {
        synchronized(notifications) {
            try {
                val preferences = notifications.preferences.getString("preferences", "{}")
                val preferencesJson = JSONObject(preferences ?: "{}")
                val calendar = Calendar.getInstance()
                // Minutes since midnight, e.g. 23:30 gives 1410.
                val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
                val start = preferencesJson.optInt("quietStart", 22 * 60)
                val end = preferencesJson.optInt("quietEnd", 8 * 60)
                // Quiet hours may wrap past midnight; equal bounds mean the whole day.
                val quiet =
                    preferencesJson.optBoolean("quietEnabled", false) && (start == end || if (start < end) now in start until end else now >= start || now < end)
                val notice = JSONObject()
                    .put("schemaVersion", 1)
                    .put("id", notifications.notificationTestId)
                    .put("kind", "system")
                    .put("title", "球先知锁屏通知测试")
                    .put("body", "这是一条本机通知，用于验证锁屏展示与点击返回。")
                    .put("destination", "notifications")
                    .put("expiresAt", System.currentTimeMillis() + 180_000)
                    .put("preview", preferencesJson.optBoolean("preview", false))
                    .put("quiet", quiet)
                // "disabled" means displayNotice chose not to post, for example because the app,
                // the category or the channel is switched off.
                notifications.notificationTestState = if (notifications.displayNotice(notice.toString())) "submitted" else "disabled"
            } catch (_: Exception) {
                // Errors are recorded in the state instead of being reported, since no promise is
                // waiting here.
                notifications.notificationTestState = "failed"
            } finally {
                notifications.notificationTest = null
                notifications.releaseNotificationTestWakeLock()
            }
        }
    }

    @ReactMethod
    fun testNotificationStatus(promise: Promise) {
        perform(promise) {
            notificationTestState
        }
    }

    @ReactMethod
    fun cancelTestNotification(promise: Promise) {
        perform(promise) {
            synchronized(this) { stopNotificationTest() }
            null
        }
    }

    private fun releaseNotificationTestWakeLock() {
        // The 60 s timeout may already have freed the lock, and releasing an unheld wake lock
        // throws, hence the isHeld check.
        notificationTestWakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        notificationTestWakeLock = null
    }

    /**
     * Callers hold the lock; it also removes a test notice already posted, and reports "cancelled"
     * even when nothing was scheduled.
     */
    private fun stopNotificationTest() {
        notificationTest?.let(ringtoneHandler::removeCallbacks)
        notificationTest = null
        releaseNotificationTestWakeLock()
        getManager().cancel(notificationTestId, 0)
        notificationTestState = "cancelled"
    }

    @ReactMethod
    fun display(json: String, promise: Promise) {
        perform(promise) {
            // Resolves true when posted and false when suppressed; invalid input rejects.
            displayNotice(json)
        }
    }

    /**
     * A missing required field makes getString, getLong or getInt throw JSONException before any
     * checks run.
     */
    private fun displayNotice(json: String): Boolean {
        require(json.length <= 4096)
        val notice = JSONObject(json)
        val id = notice.getString("id")
        val kind = notice.getString("kind")
        val destination = notice.getString("destination")
        val remaining = notice.getLong("expiresAt") - System.currentTimeMillis()
        // Requires schemaVersion 1, an id of 1 to 80 characters from the allowed set, a known
        // kind, destination "notifications" (or "update" for kind "updates") and an expiry between
        // 1 ms and 24 h ahead.
        require(
            notice.getInt("schemaVersion") == 1 && id.matches(Regex("[a-zA-Z0-9:_-]{1,80}")) && kinds.containsKey(
                kind
            ) && (destination == "notifications" || (destination == "update" && kind == "updates")) && remaining in 1..86_400_000L
        )
        val title = notice.getString("title")
        val body = notice.getString("body")
        // Progress is allowed only for "updates" and must be a whole number from 0 to 100; 42.5
        // fails because getInt gives 42 and 42.0 differs from 42.5.
        require(title.isNotBlank() && title.length <= 80 && body.length <= 240 && (!notice.has("progress") || (kind == "updates" && notice.getDouble(
            "progress"
        ) == notice.getInt("progress").toDouble() && notice.getInt("progress") in 0..100)))
        channels()
        val preferencesJson = JSONObject(preferences.getString("preferences", "{}") ?: "{}")
        // live, prediction and news stay off unless the stored categories turn them on.
        val defaultEnabled = kind !in listOf("live", "prediction", "news")
        // Disabled app notifications, a global opt-out or a disabled category return false instead
        // of throwing.
        if (!getManager().areNotificationsEnabled() || !preferencesJson.optBoolean(
                "enabled",
                true
            ) || !(preferencesJson.optJSONObject("categories")?.optBoolean(
                kind,
                defaultEnabled
            ) ?: defaultEnabled)
        ) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getManager().getNotificationChannel(channel(kind))
                ?.importance == NotificationManager.IMPORTANCE_NONE
        ) return false
        val uri =
            Uri.parse("ball-prophet:///settings/$destination").buildUpon().appendQueryParameter(
                "notice", id
            ).build()
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(uri).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Intent equality includes the data URI, so notices with different ids or destinations get
        // separate pending intents despite sharing request code 0.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Real title and body appear only when both the stored preferences and the notice enable
        // preview; otherwise the kind's name and a generic line are shown.
        val preview = preferencesJson.optBoolean("preview", false) && notice.optBoolean(
            "preview",
            false
        )
        // With VISIBILITY_PRIVATE this neutral version is what a secure lock screen shows.
        val publicVersion = NotificationCompat.Builder(context, channel(kind))
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("球先知").setContentText("你有一条新通知").build()
        val builder =
            NotificationCompat.Builder(context, channel(kind)).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (preview) title else kinds[kind])
                .setContentText(if (preview) body else "打开球先知查看详情").setContentIntent(pending)
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(publicVersion)
                .setSilent(notice.optBoolean("quiet", false)).setTimeoutAfter(remaining)
        if (notice.has("progress")) builder.setProgress(
            100,
            notice.getInt("progress"),
            false
        )
        // Tag id with numeric id 0, so a later notice with the same id replaces this one.
        getManager().notify(id, 0, builder.build())
        return true
    }

    companion object {
        const val NAME = "BallNotifications"
        private const val PERMISSION_REQUESTED = "notification_permission_requested"
        private val PREFERENCES = "ball_" + "notifications_v1"
    }
}
