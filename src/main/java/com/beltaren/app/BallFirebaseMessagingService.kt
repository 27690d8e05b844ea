/*
 * Receives FCM callbacks: a new token goes straight to BallFcmPush.refreshed. Each message is
 * first counted by transportReceived and then, if it carries a ball_call entry, handed to
 * BallFcmPush.receive. Off the main thread, the receive call is posted to BallCallCore.handler and
 * the service thread waits up to 4 seconds for it, recording DISPATCH_TIMEOUT if it does not
 * finish.
 */
package com.beltaren.app

import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BallFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        BallFcmPush.refreshed(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val raw = message.data["ball_call"]
        val high = message.priority == RemoteMessage.PRIORITY_HIGH
        BallFcmPush.transportReceived(
            applicationContext,
            raw != null,
            high,
            message.sentTime,
            message.ttl,
        )
        if (raw == null) return
        // Already on the main thread, so receive runs inline instead of being posted and awaited.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BallFcmPush.receive(applicationContext, raw, high)
            return
        }
        // True means the caller is still waiting; it is cleared on timeout or interrupt.
        val completed = AtomicBoolean(true)
        val done = CountDownLatch(1)
        BallCallCore.handler.post {
            try {
                // Skipped when the wait below has already timed out or been
                // interrupted, so a late main-thread task does nothing.
                if (completed.get()) {
                    BallFcmPush.receive(applicationContext, raw, high)
                }
            } finally {
                done.countDown()
            }
        }
        try {
            if (!done.await(4, TimeUnit.SECONDS)) {
                completed.set(false)
                BallFcmPush.dispatchFailed(applicationContext)
            }
        } catch (_: InterruptedException) {
            completed.set(false)
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt()
            BallFcmPush.dispatchFailed(applicationContext)
        }
    }
}
