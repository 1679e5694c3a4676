/*
 * Exposes app settings and a history log to the main screen. It reads and writes the running flag,
 * the screen-on interval and the auto-screen-on flag through PreferenceModel, and passes new log
 * records to HistoryModel.
 */
package jp.renronex.dozebuster.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import java.util.Date
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.data.LogType

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var historyModel: HistoryModel
    private var preferenceModel: PreferenceModel

    /**
     * Both models are built from one default SharedPreferences object, so they share a single
     * store.
     */
    init {
        PreferenceManager.getDefaultSharedPreferences(application).also {
            historyModel = HistoryModel(it)
            preferenceModel = PreferenceModel(it)
        }
    }

    /**
     * Passes the record straight to HistoryModel.
     */
    fun addRecord(date: Date, content: String, logType: LogType) {
        historyModel.addRecord(date, content, logType)
    }

    fun isDozeBusterRunning(): Boolean {
        return preferenceModel.isDozeBusterRunning
    }

    fun setIsDozeBusterRunning(isRunning : Boolean) {
        preferenceModel.isDozeBusterRunning = isRunning
    }

    /**
     * The screen-on interval is stored as PreferenceModel's processingInterval, so the getter and
     * setter share that one value.
     */
    fun getScreenOnInterval(): Int {
        return preferenceModel.processingInterval
    }

    fun setScreenOnInterval(interval: Int) {
        preferenceModel.processingInterval = interval
    }

    fun isAutoScreenON(): Boolean {
        return preferenceModel.isAutoScreenON
    }

    fun setIsAutoScreenON(isAutoScreenOn: Boolean) {
        preferenceModel.isAutoScreenON = isAutoScreenOn
    }
}
