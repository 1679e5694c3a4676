/*
 * Exercises the main screen under Robolectric. Each test starts a fresh process, opens
 * MainActivity through Host and drives the buttons, switches, spinner and dialogs. It checks
 * preferences, requested service starts and stops, and notification channels. Services do not run
 * unless a test builds them from the intent the screen asked to start. Calling open again replaces
 * activity, so later lookups go to the new screen. One test lowers SDK_INT to API 27 and restores
 * it in finally.
 */
package jp.renronex.dozebuster

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.service.DozeLogService
import jp.renronex.dozebuster.service.DozeStopService
import jp.renronex.dozebuster.ui.history.HistoryFragment
import jp.renronex.dozebuster.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceModel(PreferenceManager.getDefaultSharedPreferences(app))
    private lateinit var activity: MainActivity

    @Before
    fun startProcess() {
        // Set before each test, so only the test that clears it runs without exact-alarm
        // permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Host.startProcess()
    }

    private fun open() {
        activity = Host.launch().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun button() = view<Button>(R.id.doze_buster_button)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Samples the centre pixel of the button's top drawable, which is enough to tell the start
     * icon from the stop icon.
     */
    private fun iconColor() =
        (button().compoundDrawables[1] as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * nextStartedService takes the intent off Robolectric's queue, so each call returns a newer
     * start or null.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * Only the entry texts, in stored order.
     */
    private fun history() = HistoryModel(PreferenceManager.getDefaultSharedPreferences(app)).getHistory().dozelogs.map { it.content }

    @Test
    fun opensWithStartButtonWhileNotRunning() {
        open()
        assertEquals(app.getString(R.string.doze_buster_button_start_text), button().text)
    }

    @Test
    fun startButtonStartsDozeBuster() {
        open()
        val startColor = iconColor()
        button().performClick()
        idle()

        assertEquals(app.getString(R.string.doze_buster_button_stop_text), button().text)
        // The icon changes along with the label.
        assertTrue(startColor != iconColor())
        assertTrue(preferences.isDozeBusterRunning)
        val intent = startedService()!!
        assertEquals(DozeStopService::class.java.name, intent.component!!.className)
        // Only onCreate runs here, and that is enough for the service to post its foreground
        // notification on the foreground-service channel.
        val service = Robolectric.buildService(DozeStopService::class.java, intent).create().get()
        assertEquals(app.getString(R.string.foreground_service_notification_channel_id),
            shadowOf(service).lastForegroundNotification.channelId)
        // isRunning reports true once the service has been created.
        assertTrue(DozeStopService.isRunning(app))
    }

    @Test
    fun withoutExactAlarmPermissionTheDialogLeadsToItsSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        open()
        button().performClick()
        idle()
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        open()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting opens the system screen for granting exact alarms.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun reopeningWhileRunningShowsStopAndStartsTheServiceOnlyWhenItIsNotRunning() {
        preferences.isDozeBusterRunning = true
        open()
        // The label follows the stored running flag, with no service yet created.
        assertEquals(app.getString(R.string.doze_buster_button_stop_text), button().text)
        // Consumes the intent the first opening sent and creates the service, so it is running
        // when the screen opens a second time.
        Robolectric.buildService(DozeStopService::class.java, startedService()).create()

        open()
        // No start intent this time, because the service already runs.
        assertNull(startedService())
    }

    @Test
    fun stopButtonAsksThenStopsDozeBuster() {
        preferences.isDozeBusterRunning = true
        open()
        Robolectric.buildService(DozeStopService::class.java, startedService()).create()

        button().performClick()
        idle()
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.doze_buster_button_stop_text), button().text)
        assertTrue(preferences.isDozeBusterRunning)
        // Cancel keeps everything as it was and stops no service.
        assertNull(shadowOf(app).nextStoppedService)

        button().performClick()
        idle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.doze_buster_button_start_text), button().text)
        assertFalse(preferences.isDozeBusterRunning)
        assertEquals(DozeStopService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun intervalSpinnerShowsAndSavesTheInterval() {
        open()
        val spinner = view<Spinner>(R.id.screen_on_interval_spinner)
        // The interval is shown as text in minutes, and the default 5 is selected.
        assertEquals("5", spinner.selectedItem)

        // Position 4 holds "15" in the spinner's list.
        spinner.setSelection(4)
        idle()
        assertEquals("15", spinner.selectedItem)
        // The selection is saved as the number 15.
        assertEquals(15, preferences.processingInterval)

        open()
        // A new screen reads the saved interval back.
        assertEquals("15", view<Spinner>(R.id.screen_on_interval_spinner).selectedItem)
    }

    @Test
    fun loggingSwitchRunsDozeLogServiceWhichLogsIdleChanges() {
        open()
        val logging = view<Switch>(R.id.logging_switch)
        assertFalse(logging.isChecked)

        // Checking the switch asks for DozeLogService, which the test then builds from that
        // intent.
        logging.performClick()
        val intent = startedService()!!
        assertEquals(DozeLogService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(DozeLogService::class.java, intent).create()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIsDeviceIdleMode(true)
        // idle() delivers each idle-mode change before the next one is set.
        idle()
        power.setIsDeviceIdleMode(false)
        idle()
        // Logging start, then entering and leaving doze, in that order.
        assertEquals(listOf(R.string.doze_log_text_start_logging, R.string.doze_became, R.string.doze_released)
            .map { app.getString(it) }, history())

        open()
        val reopened = view<Switch>(R.id.logging_switch)
        // The switch state is still checked after reopening.
        assertTrue(reopened.isChecked)
        reopened.performClick()
        assertEquals(DozeLogService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Once destroyed, the service records no more idle changes, so the stop-logging entry
        // stays last.
        service.destroy()
        power.setIsDeviceIdleMode(true)
        idle()
        assertEquals(app.getString(R.string.doze_log_text_stop_logging), history().last())
    }

    @Test
    fun autoScreenOnSwitchSavesAndAsksForNotifications() {
        open()
        val screenOn = view<Switch>(R.id.screen_on_switch)
        assertFalse(screenOn.isChecked)
        // Checking the switch saves the flag at once and requests POST_NOTIFICATIONS.
        screenOn.performClick()
        assertTrue(preferences.isAutoScreenON)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())

        // Robolectric records the request but never answers it, so the denial is passed to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // Clears the activities started so far, so the next one read is the one the dialog starts.
        shadowOf(app).clearNextStartedActivities()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(app).nextStartedActivity
        // The action of the system's per-app notification settings screen, with the package passed
        // as an extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // After an earlier denial the dialog shows at once, without asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        // Drops earlier dialogs, so latestDialog can only be one that the new screen shows.
        ShadowDialog.reset()
        open()
        assertTrue(view<Switch>(R.id.screen_on_switch).isChecked)
        assertEquals(app.getString(R.string.notification_permission_dialog_message),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        // No new request: once a rationale is due, the screen goes straight to the dialog.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun historyButtonOpensHistoryAndBackReturns() {
        open()
        view<Button>(R.id.history_button).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HistoryFragment)

        activity.onBackPressed()
        idle()
        // Back returns the container to MainFragment.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
    }

    @Test
    fun notificationChannelsExistAfterOpening() {
        open()
        val manager = app.getSystemService(NotificationManager::class.java)
        val service = manager.getNotificationChannel(app.getString(R.string.foreground_service_notification_channel_id))
        // The service channel is low importance, while the wake-up channel is high importance with
        // an empty vibration pattern and no sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.importance)
        val wakeup = manager.getNotificationChannel(app.getString(R.string.wakeup_notification_channel_id))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, wakeup.importance)
        assertEquals(0, wakeup.vibrationPattern.size)
        assertNull(wakeup.sound)
    }

    @Test
    fun belowAndroid9TheUninstallNoteShowsAndDeviceAdminIsRequested() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            open()
            // At API 27 the uninstall note shows, and the screen-on switch and its description are
            // hidden.
            assertEquals(View.VISIBLE, view<View>(R.id.uninstall_description).visibility)
            assertEquals(View.GONE, view<View>(R.id.screen_on_switch).visibility)
            assertEquals(View.GONE, view<View>(R.id.auto_screen_on_description).visibility)
            val admin = ComponentName(app, DeviceAdmin::class.java)
            // Opening starts the system device-admin request for DeviceAdmin, with the app's
            // explanation text.
            val request = shadowOf(activity).nextStartedActivity
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
            assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
            assertEquals(app.getString(R.string.device_admin_description),
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))

            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
            open()
            // Once DeviceAdmin is active, opening requests nothing.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            // Restored in finally so the lowered level cannot reach other tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun adBannerIsLoaded() {
        open()
        val ad = view<View>(R.id.ad_view)
        assertEquals(View.VISIBLE, ad.visibility)
        // The banner gets a background only from loadAd, so a non-null background shows the ad was
        // requested.
        assertNotNull(ad.background)
    }
}
