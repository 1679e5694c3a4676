package jp.renronex.dozebuster

import android.content.Context
import java.util.Date
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.data.DozeLog
import jp.renronex.dozebuster.data.LogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun preferenceDefaults() {
        val model = PreferenceModel(preferences)
        assertEquals(5, model.processingInterval)
        assertEquals(0L, model.lastScreenOnTime)
        assertFalse(model.isDozeBusterRunning)
        assertFalse(model.isAutoScreenON)
    }

    @Test
    fun preferencesAreReadBackByANewModel() {
        PreferenceModel(preferences).apply {
            processingInterval = 15
            lastScreenOnTime = 1234L
            isDozeBusterRunning = true
            isAutoScreenON = true
        }
        val model = PreferenceModel(preferences)
        assertEquals(15, model.processingInterval)
        assertEquals(1234L, model.lastScreenOnTime)
        assertTrue(model.isDozeBusterRunning)
        assertTrue(model.isAutoScreenON)
    }

    @Test
    fun emptyStoreGivesEmptyHistory() {
        assertTrue(HistoryModel(preferences).getHistory().dozelogs.isEmpty())
    }

    @Test
    fun historyIsReadBackWholeByANewModel() {
        HistoryModel(preferences).apply {
            addRecord(Date(1000L), "a", LogType.DOZE_STATE)
            addRecord(Date(2000L), "b", LogType.WAKE_UP)
        }
        assertEquals(listOf(DozeLog(1000L, "a", LogType.DOZE_STATE), DozeLog(2000L, "b", LogType.WAKE_UP)),
            HistoryModel(preferences).getHistory().dozelogs)
    }

    @Test
    fun historyKeepsTheNewest1000Entries() {
        val model = HistoryModel(preferences)
        for (i in 1L..1000L) model.addRecord(Date(i), "$i", LogType.DOZE_STATE)
        assertEquals(1000, model.getHistory().dozelogs.size)
        model.addRecord(Date(1001L), "1001", LogType.DOZE_STATE)
        val logs = model.getHistory().dozelogs
        assertEquals(1000, logs.size)
        assertEquals(2L, logs.first().time)
        assertEquals(1001L, logs.last().time)
    }
}
