/*
 * Main settings screen for the Doze-stopping feature, built on fragment lifecycle callbacks.
 * onCreate registers notification channels, subscribes to a messaging topic and obtains
 * MainViewModel. onCreateView inflates the binding, restores each control from saved state or from
 * whether a service is running, and then attaches listeners that write changes back through the
 * view model and start or stop DozeStopService and DozeLogService. Permission checks for exact
 * alarms, notifications and device admin run when the view is created and again from listeners,
 * and open dialogs or system screens. onCreate must run before onCreateView, because both the view
 * model and the binding are lateinit.
 */
package jp.renronex.dozebuster.ui.main

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Date
import jp.renronex.dozebuster.DeviceAdmin
import jp.renronex.dozebuster.R
import jp.renronex.dozebuster.data.LogType
import jp.renronex.dozebuster.databinding.MainFragmentBinding
import jp.renronex.dozebuster.service.DozeLogService
import jp.renronex.dozebuster.service.DozeStopService
import jp.renronex.dozebuster.ui.history.HistoryFragment

class MainFragment : Fragment() {

    private val TAG = "MainFragment"


    companion object {
        fun newInstance() = MainFragment()

        /**
         * Request code sent with the device-admin consent screen, which is opened only on Android
         * versions below 9.
         */
        const val DEVICE_ADMIN_REQUEST_CODE = 3
    }

    /**
     * Set in onCreate. Every saved flag and setting this screen shows or changes is read and
     * written through it.
     */
    private lateinit var viewModel: MainViewModel

    /**
     * Set in onCreateView. switchDozeBusterButton touches it, so that method may only run after
     * the view exists.
     */
    private lateinit var binding: MainFragmentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Notification channels exist only from API 26, so older devices skip this and post
        // notifications without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // フォアグラウンドサービス用の通知チャンネル追加
            val manager = requireContext().getSystemService(NotificationManager::class.java)!!
            // Declared as var so the same two variables can build the second channel below.
            var channelId = getString(R.string.foreground_service_notification_channel_id)
            var channel = NotificationChannel(
                channelId,
                getString(R.string.foreground_service_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
            // A channel with an id that already exists keeps the user's own settings, so calling
            // this on every creation is harmless.
            manager.createNotificationChannel(channel)

            // 起こす通知用の通知チャンネル追加
            channelId = getString(R.string.wakeup_notification_channel_id)
            channel = NotificationChannel(
                channelId,
                getString(R.string.wakeup_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
            // Vibration is switched on but given an empty pattern, and the sound is cleared on the
            // next lines; high importance is what lets these notifications show prominently.
            channel.enableVibration(true)
            channel.vibrationPattern = LongArray(0)
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        }

        // heartbeatトピックの購読を開始する
        FirebaseMessaging.getInstance().subscribeToTopic("heartbeat")
            .addOnCompleteListener { task ->
                task.isSuccessful
            }

        // Scoped to this fragment, so the same instance survives configuration changes and is
        // ready before onCreateView reads it.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MainFragmentBinding.inflate(inflater, container, false)

        // 履歴ボタンタップ時の処理
        binding.historyButton.setOnClickListener {
            onClickHistoryButton()
        }

        // DozeBusterの起動停止ボタンを起動状態に従って表示
        val isRunningDozeBuster = viewModel.isDozeBusterRunning()
        // The button follows the saved running flag, not the live service state; the service is
        // checked separately below.
        switchDozeBusterButton(isRunningDozeBuster)

        // 起動状態の場合はDozeStopServiceも動いてるか確認
        // 止まってるなら起動する
        if (isRunningDozeBuster && !DozeStopService.isRunning(requireContext())) {
            startDozeStopService()
        }

        // DozeBusterの起動停止ボタンタップ時の処理
        binding.dozeBusterButton.setOnClickListener {
            // まだ起動してない場合の処理
            if (!viewModel.isDozeBusterRunning()) {
                // ボタン表示の切り替え
                switchDozeBusterButton(true)
                // 次回起動時の為に状態を保存
                viewModel.setIsDozeBusterRunning(true)

                // Androidバージョンが12以上の場合
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // アラーム権限の状態を取得
                    val canScheduleExactAlarms = requireContext().getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms()!!
                    // アラーム権限が無い場合
                    if (!canScheduleExactAlarms) {
                        // 権限無しダイアログを表示
                        showAlarmPermissionDialog(requireContext())
                    }
                }

                // スリープ検知サービスが未起動の場合は起動
                if (!DozeStopService.isRunning(requireContext())) {
                    // On the start path the flag is saved before the alarm check, so a refused
                    // alarm permission still leaves the feature marked as running.
                    startDozeStopService()
                }
            }
            // 起動済みの場合は停止操作
            else {
                // Stopping needs confirmation. The flag and the service change only when the
                // dialog's positive button is pressed.
                showStopDialog(requireContext())
            }
        }

        // 放置検知ログ記録スイッチの状態を設定
        binding.loggingSwitch.isChecked = DozeLogService.isRunning(requireContext())
        // 放置検知ログ記録スイッチ切り替え時の処理
        binding.loggingSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // This switch's initial state comes from whether DozeLogService is running. The
                // listener is attached only after isChecked is set, so restoring that state
                // neither restarts the service nor adds a log record.
                startService()
                // Each toggle also writes a DOZE_STATE record stamped with the current time, so
                // the history shows when logging started and stopped.
                viewModel.addRecord(Date(), getString(R.string.doze_log_text_start_logging), LogType.DOZE_STATE)
            } else {
                stopService()
                viewModel.addRecord(Date(), getString(R.string.doze_log_text_stop_logging), LogType.DOZE_STATE)
            }
        }

        // 自動画面オンスイッチの状態を設定
        binding.screenOnSwitch.isChecked = viewModel.isAutoScreenON()
        // 自動画面オンがONの場合は通知権限もチェック
        if (binding.screenOnSwitch.isChecked) {
            // The notification permission exists only from Android 13. It is checked here for a
            // switch that was already on, because its notifications depend on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 通知権限の確認
                checkNotificationPermission()
            }
        }
        // 自動画面オンスイッチ変更時の処理
        binding.screenOnSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The permission is requested only when the switch is turned on. The setting
                // itself is saved whatever the permission result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // 通知権限の確認
                    checkNotificationPermission()
                }
            }

            // 状態保存
            viewModel.setIsAutoScreenON(isChecked)
        }

        // AdMobの初期化処理
        MobileAds.initialize(requireContext()) {}
        // バナーを設置して読み込み
        val adRequest = AdRequest.Builder().build()
        // Loads a banner with a default request each time the view is created.
        binding.adView.loadAd(adRequest)

        // Androidバージョン9未満ではアプリの無効化が出来ない
        binding.uninstallDescription.visibility = View.GONE
        // Every optional view is hidden first and then shown for the matching version, so exactly
        // one of the two groups is visible.
        binding.screenOnSwitch.visibility = View.GONE
        binding.autoScreenOnDescription.visibility = View.GONE
        // P is API 28 (Android 9). From there on the auto-screen-on controls are shown; below it,
        // the device-admin route is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 自動画面オングループを両方表示
            binding.screenOnSwitch.visibility = View.VISIBLE
            binding.autoScreenOnDescription.visibility = View.VISIBLE
        } else {
            // Android9未満
            // アプリを無効化できないのでその旨の説明を表示
            binding.uninstallDescription.visibility = View.VISIBLE

            // この時点でデバイス管理アプリの権限を持っているかを確認
            val dpm = context?.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Identifies this app's DeviceAdmin receiver, so the policy manager can check it and
            // the consent screen can name it.
            val deviceAdminComponent = ComponentName(requireContext(), DeviceAdmin::class.java)
            // The consent screen opens only while admin is inactive, so once it is granted, later
            // view creations skip it.
            if (!dpm.isAdminActive(deviceAdminComponent)) {
                // デバイス管理の本体から同意ダイアログを開く
                val intent: Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent)
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description))
                // The result comes back under DEVICE_ADMIN_REQUEST_CODE.
                startActivityForResult(intent, DEVICE_ADMIN_REQUEST_CODE)
            }
        }

        // スクリーンオン間隔のスピナーを設定する
        // 設定済みの値を取得
        val screenOnInterval = viewModel.getScreenOnInterval()
        // スピナーの配列から設定済みの値のインデックスを取得
        val minutesEntries: Array<String> = requireContext().resources.getStringArray(R.array.minutes_spinner_entries)
        // -1 means no entry matched. In that case the spinner keeps its default position.
        var index = -1
        for (i in minutesEntries.indices) {
            // The Int setting and the String entries are compared as text. A saved value of 15
            // matches an entry "15", but not "015".
            if (minutesEntries[i] == screenOnInterval.toString()) {
                index = i
                break
            }
        }
        // スピナーに表示
        if (index >= 0) {
            // The selection is applied before the listener below is attached.
            binding.screenOnIntervalSpinner.setSelection(index)
        }

        // スクリーンオン間隔のスピナーを切り替えたときの処理を設定
        binding.screenOnIntervalSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Entries must be plain integer strings, because each chosen item is parsed with
                // toInt; an entry "30" is saved as 30. Text that is not a number would throw here.
                viewModel.setScreenOnInterval((binding.screenOnIntervalSpinner.getItemAtPosition(position) as String).toInt())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // On Android 12 and later this runs on every view creation, so the alarm dialog can appear
        // at startup and again when the start button is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // アラーム権限の状態を取得
            val canScheduleExactAlarms = requireContext().getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms()!!
            // アラーム権限が無い場合
            if (!canScheduleExactAlarms) {
                // 権限無しダイアログを表示
                showAlarmPermissionDialog(requireContext())
            }
        }

        // The view returned is the binding's root, so every control set up above belongs to it.
        return binding.root
    }

    /**
     * DozeBusterの起動停止ボタンの表示を切り替える。
     * @param isRunning true: 起動中, false: 非起動中
     */
    fun switchDozeBusterButton(isRunning: Boolean) {
        // 起動中
        if (isRunning) {
            // ボタンのテキストを停止に変更
            binding.dozeBusterButton.setText(R.string.doze_buster_button_stop_text)

            // ボタンのアイコンを停止ボタンに
            var icon = resources.getDrawable(R.drawable.stop, null)
            // setCompoundDrawables draws using the drawable's own bounds, so they must be set
            // first. These are 48 by 48 pixels, not dp, so the icon's size on screen varies with
            // density.
            icon.setBounds(0, 0, 48, 48)
            binding.dozeBusterButton.setCompoundDrawables(null, icon, null, null)
        }
        // 非起動中
        else {
            // ボタンのテキストを開始に変更
            binding.dozeBusterButton.setText(R.string.doze_buster_button_start_text)

            // ボタンのアイコンを開始ボタンに
            var icon = resources.getDrawable(R.drawable.start, null)
            // Same pixel bounds as the stop icon, so the button keeps its size when the icon
            // switches.
            icon.setBounds(0, 0, 48, 48)
            binding.dozeBusterButton.setCompoundDrawables(null, icon, null, null)
        }
    }

    /**
     * スリープ検知サービスを起動する。
     */
    fun startDozeStopService() {
        // Android SDKバージョンが8以上（Oreo）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // バックグラウンドで起動（フォアグラウンドサービス）
            requireContext().startForegroundService(Intent(context, DozeStopService::class.java))
        } else {
            // フォアグラウンドサービスは使えない
            requireContext().startService(Intent(context, DozeStopService::class.java))
        }
    }

    /**
     * ログ記録サービスを起動する。
     */
    fun startService() {
        // Android SDKバージョンが8以上（Oreo）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // バックグラウンドで起動（フォアグラウンドサービス）
            requireContext().startForegroundService(Intent(context, DozeLogService::class.java))
        } else {
            // フォアグラウンドサービスは使えない
            requireContext().startService(Intent(context, DozeLogService::class.java))
        }
    }

    /**
     * ログ記録サービスを停止する。
     */
    fun stopService() {
        // Stops only the logging service. DozeStopService is stopped solely from the stop dialog.
        requireContext().stopService(Intent(context, DozeLogService::class.java))
    }

    /**
     * 履歴ボタンタップ時の処理
     */
    fun onClickHistoryButton() {
        // 履歴画面へ遷移
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.container, HistoryFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    /**
     * アラーム許可が無い場合のダイアログを表示する。
     */
    fun showAlarmPermissionDialog(context: Context) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialogBuilder
            .setTitle(getString(R.string.alarm_permission_dialog_title))
            .setMessage(getString(R.string.alarm_permission_dialog_message))
            .setPositiveButton(getString(R.string.alarm_permission_settings_button), { dialog, which ->
                // アラーム権限の設定画面へ遷移
                val intent = Intent()
                // Opens the system screen for the exact-alarm permission. No package is attached
                // to the intent.
                intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                requireContext().startActivity(intent)
            })
            .setNegativeButton(getString(R.string.alarm_permission_cancel_button), { dialog, which ->
                // do nothing
            })

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * 停止ボタンを押した際に表示するダイアログを表示する。
     */
    fun showStopDialog(context: Context) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialogBuilder
            .setTitle(getString(R.string.stop_dialog_title))
            .setMessage(getString(R.string.stop_dialog_message))
            .setPositiveButton(getString(R.string.stop_dialog_yes_button), { dialog, which ->
                // ボタンを停止の表記から開始に切り替え
                switchDozeBusterButton(false)
                // 次回起動用に状態を保存
                viewModel.setIsDozeBusterRunning(false)

                // 放置検知サービスが起動中であれば停止
                if (DozeStopService.isRunning(requireContext())) {
                    // The service is stopped only if it is reported running; the button and the
                    // flag were already reset above.
                    requireContext().stopService(Intent(context, DozeStopService::class.java))
                }
            })
            .setNegativeButton(getString(R.string.stop_dialog_cancel_button), { dialog, which ->
                // do nothing
            })

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }


    // 通知権限の許可が得られなかった場合はダイアログを表示する
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (!isGranted) {
            // This launcher is created as a property initializer, so it is registered before the
            // fragment is created, as registerForActivityResult requires. It runs only after the
            // system prompt. A denial sends the user to the settings dialog instead.
            showNotificationPermissionDialog(requireContext())
        }
    }

    /**
     * 通知権限のチェック
     */
    private fun checkNotificationPermission() {
        // 通知権限の状態を取得
        val permissionState = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
        // これまで拒否された場合に再度許可ダイアログを表示できる条件
        val shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

        // 権限未許可
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // 既に一回以上拒否の履歴有り
            if (shouldShow) {
                // Once the user has already refused, a rationale is expected, so the dialog
                // pointing to settings is shown and no new prompt is made.
                showNotificationPermissionDialog(requireContext())
            } else {
                // First request, or the system no longer allows a rationale. The system prompt is
                // shown, and its answer goes to requestPermissionLauncher.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * 通知権限が無い場合のダイアログを表示する。
     */
    fun showNotificationPermissionDialog(context: Context) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialogBuilder
            .setTitle(getString(R.string.notification_permission_dialog_title))
            .setMessage(getString(R.string.notification_permission_dialog_message))
            .setPositiveButton(getString(R.string.notification_permission_settings_button), { dialog, which ->
                // アプリの通知設定画面へ遷移
                val intent = Intent()
                // The action is given as a raw string, and the package name is written in
                // directly, so this screen always opens the notification settings for that
                // package.
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, "jp.renronex.dozebuster")
                requireContext().startActivity(intent)
            })
            .setNegativeButton(getString(R.string.notification_permission_cancel_button), { dialog, which ->
                // do nothing
            })

        // Like the other dialogs, the negative button only closes the dialog and changes no state.
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

}
