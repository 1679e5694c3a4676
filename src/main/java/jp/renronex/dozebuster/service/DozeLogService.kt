/*
 * Foreground service that keeps a runtime receiver for device idle mode changes alive so
 * DozeStateReceiver can log them, and answers liveness pings for isRunning. onCreate promotes the
 * service to foreground with a notification that opens MainActivity, then registers the idle-mode
 * receiver with the system and the ping receiver with the process-local broadcast manager.
 * onDestroy unregisters both, and binding is not supported.
 */
package jp.renronex.dozebuster.service

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.renronex.dozebuster.MainActivity
import jp.renronex.dozebuster.R
import jp.renronex.dozebuster.receiver.DozeStateReceiver

class DozeLogService : Service() {
    private val FOREGROUND_NOTIFICATION_ID = 1
    /**
     * Lazy so getInstance runs in onCreate, after the service has its context, not during
     * construction.
     */
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(this)
    }

    /**
     * Set in onCreate and read in onDestroy, which relies on onCreate having run first.
     */
    private lateinit var dozeStateReceiver: DozeStateReceiver
    override fun onCreate() {
        super.onCreate()
        startForeground()

        // Registered at runtime here, so doze changes are logged only while this service lives.
        val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        dozeStateReceiver = DozeStateReceiver()
        registerReceiver(dozeStateReceiver, filter)

        // From here until onDestroy, isRunning returns true.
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
        // Both receivers from onCreate are removed; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(dozeStateReceiver)
        localBroadcastManager.unregisterReceiver(broadcastReceiverPing)
        super.onDestroy()
    }

    private fun createNotificationCompatBuilder(context: Context): NotificationCompat.Builder {
        // From API 26 a notification needs a channel id; older versions use the channel-less
        // builder.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(
                context,
                getString(R.string.foreground_service_notification_channel_id)
            )
        } else {
            NotificationCompat.Builder(context)
        }
    }

    companion object {
        private const val ACTION_SERVICE_PING = "jp.renronex.dozestopper.DozeLogService_is_running"

        // sendBroadcast returns true only if a receiver (the running service) got the ping.
        fun isRunning(context: Context): Boolean {
            // LocalBroadcastManager works per process, so this only detects a service running in
            // the same process.
            return LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(ACTION_SERVICE_PING))
        }
    }
}
