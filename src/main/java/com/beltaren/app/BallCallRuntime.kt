/*
 * Keeps at most one headless JS call task tied to a call key, running on the application's React
 * host. start tears down any previous task, then polls every 50 ms until the React instance is
 * active and launches the task, as long as the core call still has this key and is answering or
 * active. stop, the delayed release and the finish listener all clear the same shared fields. If
 * the task finishes on its own while the call is still live, the core call is ended.
 */
package com.beltaren.app

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

object BallCallRuntime : HeadlessJsTaskEventListener {
    private var taskContext: HeadlessJsTaskContext? = null; private var taskId: Int? = null; private var callKey = ""; private var generation = 0
    /**
     * True only while a task id is held and its context still reports that task running.
     */
    val active get() = taskId?.let { taskContext?.isTaskRunning(it) == true } == true

    fun start(context: Context, key: String) {
        // A repeat start for the same key is a no-op while its task runs; any other case tears
        // down the old task first.
        if (active && callKey == key) return
        // stop increments generation before it is captured here, so polls scheduled by earlier
        // start calls see a different value and return.
        stop(); callKey = key; val expected = generation
        (context.applicationContext as ReactApplication).reactHost?.let { host ->
            val startTask = host.start()
            // Polls until the React context is ready, then launches the headless call task
            fun launch(attempt: Int) {
                // Each poll also gives up once the core call has moved to another key or left
                // answering/active.
                if (generation != expected || callKey != key || BallCallCore.key != key || BallCallCore.phase !in listOf("answering", "active")) return
                val current = host.currentReactContext
                if (current?.hasActiveReactInstance() == true) {
                    val instance = HeadlessJsTaskContext.getInstance(current)
                    taskContext = instance
                    instance.addTaskEventListener(this@BallCallRuntime)
                    // The task gets the key as its argument, a 900000 ms timeout, and permission
                    // to run while the app is in the foreground.
                    taskId = instance.startTask(HeadlessJsTaskConfig("BallAndroidCall", Arguments.createMap().apply { putString("key", key) }, 900000, true))
                    return
                }
                // Retries up to 500 times at 50 ms (about 25 s) unless the host start has failed
                // or been cancelled, otherwise the core call is ended.
                if (attempt < 500 && !startTask.isFaulted() && !startTask.isCancelled()) {
                    BallCallCore.handler.postDelayed({ launch(attempt + 1) }, 50)
                } else BallCallCore.end("runtime-unavailable")
            }
            launch(0)
        } ?: error("Call runtime unavailable")
    }

    /**
     * Stops 6 s later only if no other call key has replaced this one in the meantime.
     */
    fun releaseAfterCall() { val key = callKey; BallCallCore.handler.postDelayed({ if (callKey == key) stop() }, 6000) }

    fun stop() {
        generation += 1
        // The listener is removed before finishTask, so a deliberate stop does not reach
        // onHeadlessJsTaskFinish and end the core call.
        val context = taskContext; val id = taskId; taskContext = null; taskId = null; callKey = ""; context?.removeTaskEventListener(this)
        if (id != null && context?.isTaskRunning(id) == true) context.finishTask(id)
    }

    override fun onHeadlessJsTaskStart(taskId: Int) = Unit
    override fun onHeadlessJsTaskFinish(taskId: Int) {
        // Ignores finish events for other tasks on the same context.
        if (this.taskId != taskId) return
        val key = callKey; taskContext?.removeTaskEventListener(this); taskContext = null; this.taskId = null; callKey = ""
        if (BallCallCore.key == key && BallCallCore.phase in listOf("answering", "active")) BallCallCore.end("runtime-ended")
    }
}
