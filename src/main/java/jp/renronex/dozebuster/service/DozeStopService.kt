/*
 * Foreground service with no work of its own: onCreate shows a notification that opens
 * MainActivity and registers a ping receiver, so isRunning reports true until onDestroy removes
 * it. Its foreground presence and notification are all it provides, and binding is not supported.
 */
package jp.renronex.dozebuster.service

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.renronex.dozebuster.MainActivity
import jp.renronex.dozebuster.R

class DozeStopService : Service() {
    private val FOREGROUND_NOTIFICATION_ID = 1
    /**
     * Lazy so getInstance runs in onCreate, after the service has its context, not during
     * construction.
     */
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Foreground first, then ping registration, so isRunning turns true only after the
        // promotion call returned.
        startForeground()

        localBroadcastManager
            .registerReceiver(broadcastReceiverPing, IntentFilter(ACTION_SERVICE_PING))
    }

    private fun startForeground() {
        val notification = createNotificationCompatBuilder(applicationContext)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        startForeground(FOREGROUND_NOTIFICATION_ID, notification)
    }

    // Does nothing; being registered is enough for isRunning to detect the service.
    private val broadcastReceiverPing = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiverPing)
        super.onDestroy()
    }

    private fun createNotificationCompatBuilder(context: Context): NotificationCompat.Builder {
        // Always passes a channel id; NotificationCompat ignores it below API 26.
        return NotificationCompat.Builder(
            context,
            getString(R.string.foreground_service_notification_channel_id)
        )
    }

    companion object {
        private const val ACTION_SERVICE_PING =
            "jp.renronex.dozebuster.DozeStopService_is_running"

        // sendBroadcast returns true only if a receiver (the running service) got the ping.
        fun isRunning(context: Context): Boolean {
            // Uses its own action string, so this ping never reaches DozeLogService's receiver.
            return LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(ACTION_SERVICE_PING))
        }
    }
}
