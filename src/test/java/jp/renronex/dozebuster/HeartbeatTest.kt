/*
 * Drives the messaging service's heartbeat under Robolectric with shadowed power, alarm and
 * notification services. Each test starts from dozingPhone, a state in which every check passes.
 * It then feeds a message through receive and inspects the scheduled alarm, notification 2 and the
 * stored screen-on time. Other tests follow the alarm into AlarmReceiver and DozeLogService's log,
 * and the notification's intents into TransparentActivity and MainActivity, and one lowers SDK_INT
 * to check the older path.
 */
package jp.renronex.dozebuster

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.data.LogType
import jp.renronex.dozebuster.receiver.AlarmReceiver
import jp.renronex.dozebuster.service.DozeLogService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Wraps the default shared preferences, so values written here reach any code that reads those
     * same preferences.
     */
    private val preferences = PreferenceModel(PreferenceManager.getDefaultSharedPreferences(app))
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs queued main-looper work, such as broadcasts and fragment transactions, which
     * Robolectric otherwise leaves pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android always holds the battery's sticky broadcast. */
    private fun battery(status: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))

    /** FCM hands the service each message it receives. */
    private fun receive(from: String = "/topics/heartbeat", type: String? = "weakup") {
        val bundle = Bundle().apply {
            putString("from", from)
            if (type != null) putString("type", type)
        }
        // A fresh service instance is built and created for every message, so nothing carries over
        // inside the service object between calls.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
    }

    /** Running, screen off, on battery, the interval (5 minutes less 30 seconds) just passed. */
    @Before
    fun dozingPhone() {
        Host.startProcess()
        preferences.isDozeBusterRunning = true
        preferences.isAutoScreenON = true
        // 280 s ago is past the 270 s threshold of 5 minutes less 30 seconds, while the 260 s used
        // in the checks below falls short of it.
        preferences.lastScreenOnTime = System.currentTimeMillis() - 280_000
        power.setIsInteractive(false)
        power.setIsDeviceIdleMode(true)
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING)
    }

    @Test
    fun heartbeatSetsAnAlarmAndPostsTheWakeUpNotification() {
        val before = System.currentTimeMillis()
        receive()

        val alarm = alarms.nextScheduledAlarm!!
        // The trigger lands 5 to 6 seconds after before; the extra second of the window covers the
        // time the test itself takes.
        assertTrue(alarm.alarmClockInfo!!.triggerTime - before in 5_000L..6_000L)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)
        // 2 is the id the wake-up notification is posted under; the checks that expect no
        // notification look up the same id.
        val notification = notifications.getNotification(2)
        assertEquals(app.getString(R.string.wakeup_notification_channel_id), notification.channelId)
        assertEquals(app.getString(R.string.wakeup_notification_text),
            notification.extras.getString("android.text"))
        assertEquals(TransparentActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The service stores the current time as the last screen-on, so a later heartbeat has to
        // wait out the interval again.
        assertTrue(preferences.lastScreenOnTime >= before)

        // With auto screen-on off, the alarm is set and the time stored, with no notification.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        preferences.isAutoScreenON = false
        // Zeroing the stored time makes the interval check pass again, so this second message is
        // judged on the switch alone.
        preferences.lastScreenOnTime = 0
        receive()
        // nextScheduledAlarm removed the first alarm from the shadow's list, so this one was set
        // by the second message.
        assertEquals(AlarmReceiver::class.java.name,
            shadowOf(alarms.nextScheduledAlarm!!.operation!!).savedIntent.component!!.className)
        assertNull(notifications.getNotification(2))
        assertTrue(preferences.lastScreenOnTime >= before)
    }

    @Test
    fun eachCheckEndsTheJobWithNothingDone() {
        // Captures the time @Before set, ahead of any check, as the baseline for every case.
        val stored = preferences.lastScreenOnTime
        val checks = listOf<Pair<String, () -> Unit>>(
            "another topic" to { receive(from = "/topics/other") },
            "another sender" to { receive(from = "123456") },
            "no type" to { receive(type = null) },
            "another type" to { receive(type = "other") },
            "not running" to { preferences.isDozeBusterRunning = false; receive() },
            "screen on" to { power.setIsInteractive(true); receive() },
            "charging" to { battery(BatteryManager.BATTERY_STATUS_CHARGING); receive() },
            "full" to { battery(BatteryManager.BATTERY_STATUS_FULL); receive() },
            "interval not passed" to { preferences.lastScreenOnTime = System.currentTimeMillis() - 260_000; receive() },
        )
        for ((name, check) in checks) {
            // Rerunning the setup undoes what the previous check changed, such as the screen,
            // battery or running flag.
            dozingPhone()
            // dozingPhone writes a new time on each run, so the baseline is put back to keep the
            // comparison fixed.
            preferences.lastScreenOnTime = stored
            check()
            // peek leaves the list untouched; null means no alarm was set in this case.
            assertNull(name, alarms.peekNextScheduledAlarm())
            assertNull(name, notifications.getNotification(2))
            // That case writes the stored time itself, so only the other cases compare it.
            if (name != "interval not passed") assertEquals(name, stored, preferences.lastScreenOnTime)
        }
    }

    @Test
    fun alarmIsLoggedAsWakeUpWhileDozeLogServiceRuns() {
        receive()
        // peekNextScheduledAlarm leaves the alarm in the list, so the same alarm can be sent again
        // once the logging service exists.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val history = HistoryModel(PreferenceManager.getDefaultSharedPreferences(app))
        // With no DozeLogService created, the alarm leaves no log entry.
        assertTrue(history.getHistory().dozelogs.isEmpty())

        Robolectric.buildService(DozeLogService::class.java).create()
        alarms.nextScheduledAlarm!!.operation!!.send()
        idle()
        // single() fails unless the alarm produced exactly one entry.
        val log = history.getHistory().dozelogs.single()
        assertEquals(LogType.WAKE_UP, log.type)
        assertEquals(app.getString(R.string.receive_alarm_intent), log.content)

        val activity = Host.launch().get()
        activity.findViewById<Button>(R.id.history_button).performClick()
        idle()
        // Wake-up entries show only with the filter on, so it is switched on before the row is
        // read.
        activity.findViewById<Switch>(R.id.wakeup_filter_switch).performClick()
        idle()
        val row = activity.findViewById<RecyclerView>(R.id.history_recycler_view).getChildAt(0)
        assertEquals(log.content, row.findViewById<TextView>(R.id.content_text).text)
    }

    @Test
    fun wakeUpNotificationTurnsTheScreenOnAndOpensTheApp() {
        receive()
        val notification = notifications.getNotification(2)

        // The full-screen intent starts TransparentActivity, which is rebuilt here from the
        // started intent and taken through setup to resumed.
        notification.fullScreenIntent.send()
        val wakeUp = Robolectric.buildActivity(TransparentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(shadowOf(wakeUp).turnScreenOn)
        assertTrue(shadowOf(wakeUp).showWhenLocked)
        // onResume calls finish, so by the end of setup the activity is already finishing.
        assertTrue(wakeUp.isFinishing)

        notification.contentIntent.send()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The stop label shows because the preferences still mark the app as running.
        assertEquals(app.getString(R.string.doze_buster_button_stop_text),
            main.findViewById<Button>(R.id.doze_buster_button).text)
    }

    @Test
    fun belowAndroid9TheNotificationIsPostedWithoutAnAlarm() {
        // With auto screen-on off, this older path still posts the notification, while no alarm is
        // set.
        preferences.isAutoScreenON = false
        // O_MR1 is API 27; the finally block puts SDK_INT back to 35 even if receive throws, so
        // later tests never see the lowered level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            receive()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals(app.getString(R.string.wakeup_notification_channel_id), notifications.getNotification(2).channelId)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
