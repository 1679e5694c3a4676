/*
 * Keeps a capped list of DozeLog records as one Gson JSON string under the "history" key in
 * SharedPreferences. addRecord reads the whole list, appends, trims and writes it back, so every
 * record costs a full parse and rewrite of the stored string.
 */
package jp.renronex.dozebuster.Model

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import jp.renronex.dozebuster.data.DozeLog
import jp.renronex.dozebuster.data.History
import jp.renronex.dozebuster.data.LogType

class HistoryModel(val sharedPref: SharedPreferences) {
    val HISTORY = "history"
    val MAX_LOG_SIZE = 1000

    fun getHistory(): History {
        val json_history = sharedPref.getString(HISTORY, "")
        // A missing key returns the default given above, so a fresh install starts from an empty
        // list instead of parsing.
        if( json_history == "" ) {
            return History(mutableListOf<DozeLog>())
        }

        return GsonBuilder().create().fromJson(json_history, History::class.java)
    }

    fun addRecord(date: Date, content: String, logType: LogType) {

        val history = getHistory()
        history.dozelogs.add(DozeLog(date.time, content, logType))
        if ( history.dozelogs.size > MAX_LOG_SIZE ) {
            // Example: 1001 entries after the add keep the newest 1000, dropping the single oldest
            // one.
            history.dozelogs = history.dozelogs.takeLast(MAX_LOG_SIZE).toMutableList()
        }
        saveHistory(history)
    }

    private fun saveHistory(history: History) {
        val json_history = Gson().toJson(history)

        with(sharedPref.edit()) {
            putString(HISTORY, json_history)
            apply()
        }
    }

    fun clearHistory() {
        saveHistory(History(mutableListOf<DozeLog>()))
    }
}
