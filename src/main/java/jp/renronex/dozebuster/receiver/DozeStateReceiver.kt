/*
 * Records each change of device idle (doze) mode as a history entry, reading the current state
 * from PowerManager and picking the entered or released text to match.
 */
package jp.renronex.dozebuster.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.preference.PreferenceManager
import java.util.Date
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.R
import jp.renronex.dozebuster.data.LogType

class DozeStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val powerManager = context!!.getSystemService(PowerManager::class.java)
        // The state is read when this runs, not from the intent, so a late delivery logs the mode
        // at that moment.
        val isIdleMode = powerManager.isDeviceIdleMode
        val sharedPreference =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val model = HistoryModel(sharedPreference)
        val actionText: String = if (isIdleMode) {
            context.getString(R.string.doze_became)
        } else {
            context.getString(R.string.doze_released)
        }
        model.addRecord(Date(), actionText, LogType.DOZE_STATE)
    }
}
