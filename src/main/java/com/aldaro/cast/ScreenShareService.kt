/*
 * Keeps screen capture in a foreground service. start() stores a callback and starts the service,
 * and onStartCommand posts the ongoing notification, enters the foreground with the
 * media-projection type and then runs the callback. stop() drops a callback that has not run yet
 * and stops the service.
 */
package com.aldaro.cast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo

/** Android 10+ captures the screen only from a foreground service of type mediaProjection. */
class ScreenShareService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = getString(R.string.app_name)
        // Creating a channel that already exists with the same values has no effect, so this can
        // run on every start.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("share", name, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "share").setContentTitle(name).setContentText("Bildschirm wird geteilt")
            .setSmallIcon(R.drawable.ic_launcher).setOngoing(true).build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // Capture may begin only now that the service is in the foreground.
        onReady?.invoke()
        // Cleared after use, so a repeated start command that did not go through start() does not
        // run the capture callback again.
        onReady = null
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }

    companion object {
        private var onReady: (() -> Unit)? = null

        fun start(context: Context, onReady: () -> Unit) {
            this.onReady = onReady
            context.startForegroundService(Intent(context, ScreenShareService::class.java))
        }

        fun stop(context: Context) {
            onReady = null
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }
}
