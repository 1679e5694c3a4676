/*
 * Inflates main_fragment and resolves every view the main screen uses once, when the binding is
 * built, so later code reads fields instead of searching the view tree.
 */
package jp.renronex.dozebuster.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.ads.AdView
import jp.renronex.dozebuster.R

/**
 * The view binding of main_fragment.xml, as Android's Gradle plugin would generate it.
 */
class MainFragmentBinding private constructor(val root: View) {
    /**
     * All lookups run in declaration order during construction; an id absent from the layout makes
     * its non-null field throw there.
     */
    val dozeBusterButton: Button = root.findViewById(R.id.doze_buster_button)
    val screenOnIntervalSpinner: Spinner = root.findViewById(R.id.screen_on_interval_spinner)
    val loggingSwitch: Switch = root.findViewById(R.id.logging_switch)
    val screenOnSwitch: Switch = root.findViewById(R.id.screen_on_switch)
    val autoScreenOnDescription: TextView = root.findViewById(R.id.auto_screen_on_description)
    val uninstallDescription: TextView = root.findViewById(R.id.uninstall_description)
    val historyButton: Button = root.findViewById(R.id.history_button)
    /**
     * The view under ad_view must be an AdView, or the cast in this lookup fails.
     */
    val adView: AdView = root.findViewById(R.id.ad_view)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            MainFragmentBinding(inflater.inflate(R.layout.main_fragment, parent, false).also {
                // Attaching happens only after inflation and only when asked; parent must then be
                // non-null.
                if (attachToParent) parent!!.addView(it)
            })
    }
}
