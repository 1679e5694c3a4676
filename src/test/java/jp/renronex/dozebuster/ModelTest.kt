/*
 * Checks the two preference defaults, and that the history keeps at most 1000 entries and drops
 * the oldest first.
 */
package jp.renronex.dozebuster

import android.content.Context
import java.util.Date
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.Model.PreferenceModel
import jp.renronex.dozebuster.data.LogType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * A separately named preferences file, so nothing written to the default preferences changes
     * these defaults.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    /** A 5-minute interval, and no screen-on yet, so the first heartbeat passes the interval check. */
    @Test
    fun preferenceDefaults() {
        val model = PreferenceModel(preferences)
        assertEquals(5, model.processingInterval)
        assertEquals(0L, model.lastScreenOnTime)
    }

    @Test
    fun historyKeepsTheNewest1000Entries() {
        val model = HistoryModel(preferences)
        // Record i is dated i ms after the epoch, so each entry's time equals its number.
        for (i in 1L..1000L) model.addRecord(Date(i), "$i", LogType.DOZE_STATE)
        assertEquals(1000, model.getHistory().dozelogs.size)
        model.addRecord(Date(1001L), "1001", LogType.DOZE_STATE)
        val logs = model.getHistory().dozelogs
        assertEquals(1000, logs.size)
        // Adding the 1001st entry drops the one with time 1, leaving times 2 through 1001.
        assertEquals(2L, logs.first().time)
        assertEquals(1001L, logs.last().time)
    }
}
