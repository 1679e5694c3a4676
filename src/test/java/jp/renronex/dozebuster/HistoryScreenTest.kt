/*
 * Checks the history screen over two stored entries, one doze-state and one wake-up. It opens the
 * screen through the main screen's history button, then reads the rows the list has laid out as
 * their time and text.
 */
package jp.renronex.dozebuster

import android.os.Looper
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import jp.renronex.dozebuster.Model.HistoryModel
import jp.renronex.dozebuster.data.LogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    private val history = HistoryModel(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))
    private lateinit var activity: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows on screen, each as its time and text. */
    private fun rows(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.history_recycler_view)
        // Reads only the children the RecyclerView has laid out, which with two entries are all of
        // them.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.time_text).text.toString() + " " + it.findViewById<TextView>(R.id.content_text).text
        }
    }

    @Before
    fun openHistory() {
        // Calendar.set leaves the current milliseconds in place; the rows show only whole seconds,
        // so the expected texts stay exact.
        history.addRecord(Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 18, 9, 5, 7) }.time, "dozing", LogType.DOZE_STATE)
        history.addRecord(Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 18, 21, 30, 0) }.time, "woken", LogType.WAKE_UP)
        Host.startProcess()
        activity = Host.launch().get()
        activity.findViewById<Button>(R.id.history_button).performClick()
        idle()
    }

    @Test
    fun listsEntriesAndShowsWakeUpsOnlyWithTheFilterOn() {
        // The filter starts off, and only the doze-state entry shows.
        assertEquals(listOf("2026/12/18 09:05:07 dozing"), rows())

        val filter = activity.findViewById<Switch>(R.id.wakeup_filter_switch)
        filter.performClick()
        idle()
        // Turning the filter on adds the wake-up entry after the earlier one, in time order.
        assertEquals(listOf("2026/12/18 09:05:07 dozing", "2026/12/18 21:30:00 woken"), rows())

        filter.performClick()
        idle()
        assertEquals(listOf("2026/12/18 09:05:07 dozing"), rows())
    }

    @Test
    fun clearAsksThenEmptiesTheLog() {
        val clear = activity.findViewById<Button>(R.id.log_clear_button)
        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Cancel leaves both stored entries, and the list still shows one row because the filter
        // is off.
        assertEquals(2, history.getHistory().dozelogs.size)
        assertEquals(1, rows().size)

        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming empties both the stored history and the list.
        assertTrue(history.getHistory().dozelogs.isEmpty())
        assertTrue(rows().isEmpty())
    }
}
