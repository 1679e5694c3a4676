/*
 * Gives the history screen read and clear access to a HistoryModel backed by the app's default
 * shared preferences. Reads can drop wake-up entries.
 */
package jp.renronex.dozebuster.ui.history

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager

import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.data.History
import jp.renronex.dozebuster.data.LogType

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val historyModel = HistoryModel(PreferenceManager.getDefaultSharedPreferences(application))

    fun getHistory(isShowScreenOnLog: Boolean): History{
        val retHistory = historyModel.getHistory()

        // Wake-up entries are hidden unless explicitly requested
        if(isShowScreenOnLog == false){
            // filter builds a new list that replaces the returned History's entries; for example,
            // three entries including one WAKE_UP leave two.
            retHistory.dozelogs = retHistory.dozelogs.filter { it.type != LogType.WAKE_UP }.toMutableList()
        }

        return retHistory
    }

    fun clearHistory() {
        // The list is not refreshed here, so callers call getHistory again afterwards.
        historyModel.clearHistory()
    }
}
