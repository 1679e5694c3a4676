/*
 * Inflates history_fragment and looks up its wake-up filter switch, clear button and list once, at
 * construction, so a fragment reads them as fields.
 */
package jp.renronex.dozebuster.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import jp.renronex.dozebuster.R

/**
 * The view binding of history_fragment.xml, as Android's Gradle plugin would generate it.
 */
class HistoryFragmentBinding private constructor(val root: View) {
    /**
     * Each id must exist in the layout: if findViewById returns null here, this non-null field
     * throws during construction.
     */
    val wakeupFilterSwitch: Switch = root.findViewById(R.id.wakeup_filter_switch)
    val logClearButton: Button = root.findViewById(R.id.log_clear_button)
    val historyRecyclerView: RecyclerView = root.findViewById(R.id.history_recycler_view)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            HistoryFragmentBinding(inflater.inflate(R.layout.history_fragment, parent, false).also {
                // Inflation never attaches the view itself. The view is added to parent
                // afterwards, and only when attachToParent is true, which then needs a non-null
                // parent.
                if (attachToParent) parent!!.addView(it)
            })
    }
}
