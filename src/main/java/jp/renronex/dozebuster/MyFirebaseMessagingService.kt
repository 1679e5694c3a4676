/*
 * Reacts to "weakup" messages on the heartbeat topic by waking the device, but only when the doze
 * buster is enabled, the screen is off, the battery is not charging and the configured interval
 * has passed. Before Android P it posts a full-screen notification that opens TransparentActivity.
 * From P on it schedules an alarm-clock broadcast to AlarmReceiver five seconds ahead, and also
 * posts the notification if auto screen-on is enabled and the device is idle. The last-wake time
 * kept in PreferenceModel gates the interval and is updated after each wake attempt.
 */
package jp.renronex.dozebuster

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import java.util.Date
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.receiver.AlarmReceiver

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val NOTIFICATION_ID  = 0x02
        const val REQUEST_CODE : Int = 3
        private const val TAG = "MyFirebaseMsgService"
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Only messages from the heartbeat topic go on; any other sender is ignored.
        if (remoteMessage.from != "/topics/heartbeat") {
            return
        }

        // The next check alone would also reject a missing key, since the map then yields null.
        if (!remoteMessage.data.containsKey("type")) {
            return
        }

        if (remoteMessage.data["type"] != "weakup") {
            return
        }

        // ほっといてほしいのにフォアグランドに浮上させられるのを防ぐ
        val pref = PreferenceManager.getDefaultSharedPreferences(this.application)
        val model = PreferenceModel(pref)
        if (!model.isDozeBusterRunning) {
            return
        }

        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isInteractive) {
            return
        }

        // Passing a null receiver only returns the current sticky battery broadcast without
        // registering anything; !! throws if no sticky intent exists.
        val intent = this.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )!!
        // A missing extra gives -1, which counts as not charging.
        val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        // 充電中・満充電のときは何もしない
        if (isCharging) {
            return
        }

        val lastScreenOnTime = model.lastScreenOnTime
        val now = Date().time
        // Example: with interval 5 the threshold is 5*60000-30000 = 270000 ms, so a message 4.5
        // minutes after the last wake is already accepted.
        if (now - lastScreenOnTime < (model.processingInterval * 60 * 1000 - 30000)) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            sendNotification(this.application)
        } else {
            setAlarm(applicationContext)

            // Read after the alarm is scheduled, so the notification is added only while the
            // device is in deep idle.
            val deviceIdleMode =
                applicationContext.getSystemService(PowerManager::class.java).isDeviceIdleMode

            if (model.isAutoScreenON && deviceIdleMode) {
                sendNotification(this.application)
            }
        }

        // Recorded on every path that reaches here, including P+ when no notification was posted,
        // so the next interval counts from now.
        model.lastScreenOnTime = now
    }

    fun sendNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // The full-screen intent launches TransparentActivity, while tapping the notification
        // opens MainActivity through the content intent below.
        val intent = Intent(context, TransparentActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder: NotificationCompat.Builder =
            createNotificationCompatBuilder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.wakeup_notification_text))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                // for headup(フォアグラウンド浮上通知)
                .setFullScreenIntent(pendingIntent, true)

        val contentIntent = Intent(context, MainActivity::class.java)
        // Uses the same request code 0 as the full-screen PendingIntent but targets a different
        // component, so the two stay separate PendingIntents.
        val contentPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                contentIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        notificationBuilder.setContentIntent(contentPendingIntent)
        val notification: Notification = notificationBuilder.build()
        // A fixed ID means each new wake notification replaces the previous one.
        notificationManager.notify(
            NOTIFICATION_ID, notification
        )
    }

    private fun createNotificationCompatBuilder(context: Context): NotificationCompat.Builder {
        // From O a channel is required; older versions instead set an empty vibration pattern and
        // no sound on the builder.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(
                context,
                context.getString(R.string.wakeup_notification_channel_id)
            )
        } else {
            NotificationCompat.Builder(context).setVibrate(LongArray(0)).setSound(null)
        }
    }

    fun setAlarm(context: Context) {
        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }
        // The alarm fires five seconds from now.
        calendar.add(Calendar.SECOND, 5)

        val myIntent = Intent(applicationContext, AlarmReceiver::class.java)
        // A fixed REQUEST_CODE with the same intent reuses one PendingIntent, so a new alarm
        // replaces any still pending.
        val pendingIntent =
            PendingIntent.getBroadcast(
                applicationContext,
                REQUEST_CODE,
                myIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

        /* AlarmClock によるアラーム */
        val alarmClockInfo = AlarmManager.AlarmClockInfo(
            calendar.timeInMillis, null
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Alarm-clock alarms are delivered even in Doze and bring the device out of idle; the null
        // show intent gives the system no activity to open for the alarm.
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
    }
}
