/*
 * Handles an incoming broadcast by adding a wake-up entry with the current time to the history in
 * default shared preferences, but only while DozeLogService answers its ping.
 */
package jp.renronex.dozebuster.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import java.util.Date
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.R
import jp.renronex.dozebuster.data.LogType
import jp.renronex.dozebuster.service.DozeLogService

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // context!! throws if the system passes null; when the log service is stopped nothing is
        // recorded.
        if (DozeLogService.isRunning(context!!)) {
            val sharedPreference =
                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val model = HistoryModel(sharedPreference)
            model.addRecord(Date(), context.getString(R.string.receive_alarm_intent), LogType.WAKE_UP)
        }
    }
}
