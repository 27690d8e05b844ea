package com.beltaren.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * MainApplication loads React Native's native engine, which a JVM cannot run; tests run the app's
 * parts under this application, whose React host is a mock that each test may set up.
 */
class TestApplication : Application(), ReactApplication {
    override val reactHost: ReactHost = Mockito.mock(ReactHost::class.java, Mockito.RETURNS_DEEP_STUBS)
}

/** Records what a React method answered. */
class TestPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    override fun resolve(value: Any?) { settled = true; this.value = value }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { settled = true; this.code = code }
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)

    /** Waits for an answer given on another thread. */
    fun await() = apply { repeat(1000) { if (!settled) Thread.sleep(10) } }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** A React context as the packages get it; bridge maps are Java-only, since native ones need the engine. */
fun reactContext() = BridgeReactContext(app)

fun bridgeMaps(): MockedStatic<Arguments> = Mockito.mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
}

/** The native modules that MainApplication's package list creates, by the names JS uses. */
fun modules(context: BridgeReactContext = reactContext()) =
    com.facebook.react.PackageList(app).packages.apply { add(ApkUpdatePackage()) }
        .filter { it !is com.facebook.react.shell.MainReactPackage }
        .flatMap { it.createNativeModules(context) }
        .associateBy { it.name }

/** Runs what is due on the main looper, and what falls due within the given time. */
fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

/** A React context whose JS side is live: events that the modules emit are recorded. */
class LiveContext : BridgeReactContext(app) {
    val events = mutableListOf<String>()
    override fun hasActiveReactInstance() = true
    override fun <T : com.facebook.react.bridge.JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(java.lang.reflect.Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args -> events.add(args[0] as String); null })
}

/**
 * The calls module as the host sets it up, with a focused activity; the system's part, starting
 * BallCallService for each intent the app sends it, is played by [services].
 */
class Calls {
    val context = LiveContext()
    val module = modules(context)["BallSystemCalls"] as BallSystemCalls
    private var service: org.robolectric.android.controller.ServiceController<BallCallService>? = null

    init {
        module.initialize()
        module.addListener("BallSystemCallChanged")
        context.onHostResume(org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().windowFocusChanged(true).get())
        idle()
    }

    fun services() {
        while (true) {
            val intent = org.robolectric.Shadows.shadowOf(app).nextStartedService ?: break
            service = service?.withIntent(intent) ?: org.robolectric.Robolectric.buildService(BallCallService::class.java, intent).create()
            service!!.startCommand(0, 1)
        }
    }

    fun call(method: (TestPromise) -> Unit) = TestPromise().also { method(it); idle(); services(); idle(40) }

    fun notifications() = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    /** Sends the ringing notification's action with this title, as a tap on it would. */
    fun tap(title: String) {
        notifications().single().actions.first { it.title == title }.actionIntent.send()
        services(); idle()
    }

    /** The reason of the last end, as the snapshot gives it to JS. */
    fun reason() = (call { module.snapshot(it) }.value as JavaOnlyMap).getString("reason")

    fun close() { module.invalidate(); idle() }
}

fun offer(id: String = "41") = JavaOnlyMap.of(
    "id", id, "uuid", "0b4d1a52-6a0e-4c4e-9f4e-2f0a1b2c3d4e", "source", "app", "accountId", "7",
    "expiresAt", (System.currentTimeMillis() + 60_000).toDouble(), "acceptKey", "accept-$id",
)
