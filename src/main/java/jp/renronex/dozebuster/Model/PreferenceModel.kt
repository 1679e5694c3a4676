/*
 * Exposes four SharedPreferences entries as typed properties. Each getter reads straight from
 * preferences with a default. Each setter writes one key with apply(), so the value is saved
 * asynchronously but later reads already see it.
 */
package jp.renronex.dozebuster.Model

import android.content.SharedPreferences

class PreferenceModel(val sharedPref: SharedPreferences) {
    val IS_RUNNING_DOZE_BUSTER_KEY = "is_running_doze_buster"
    /**
     * The stored key name differs from the property name; the value is in minutes, since the
     * messaging service multiplies it by 60000.
     */
    val PROCESSING_INTERVAL = "screen_on_interval"
    val LAST_SCREEN_ON_TIME = "last_screen_on_time"
    val IS_AUTO_SCREEN_ON = "is_auto_screen_on"

    var isDozeBusterRunning: Boolean
        get() {
            return sharedPref.getBoolean(IS_RUNNING_DOZE_BUSTER_KEY, false)
        }

        @JvmName("setIsDozeBusterRunning")
        set(isRunning) {
            with(sharedPref.edit()) {
                this.putBoolean(IS_RUNNING_DOZE_BUSTER_KEY, isRunning)
                apply()
            }
        }

    var processingInterval: Int
        get() {
            // Defaults to 5 minutes until a value is saved.
            return sharedPref.getInt(PROCESSING_INTERVAL, 5);
        }

        set(interval: Int) {
            with(sharedPref.edit()) {
                this.putInt(PROCESSING_INTERVAL, interval)
                apply()
            }
        }

    var lastScreenOnTime: Long
        get() {
            // Epoch milliseconds; the default 0 makes the first interval check in the messaging
            // service pass.
            return sharedPref.getLong(LAST_SCREEN_ON_TIME, 0)
        }
        set(time: Long) {
            with(sharedPref.edit()) {
                this.putLong(LAST_SCREEN_ON_TIME, time)
                apply()
            }
        }

    var isAutoScreenON: Boolean
        get() {
            return sharedPref.getBoolean(IS_AUTO_SCREEN_ON, false)
        }
        @JvmName("setIsAutoScreenON")
        set(isAutoScreenOn) {
            with(sharedPref.edit()) {
                this.putBoolean(IS_AUTO_SCREEN_ON, isAutoScreenOn)
                apply()
            }
        }
}
