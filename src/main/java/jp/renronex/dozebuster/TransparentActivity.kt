package jp.renronex.dozebuster

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/**
 * The wake-up notification's full-screen intent: shows nothing, turns the screen on over the lock
 * screen, then finishes.
 */
class TransparentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    // The screen turns on once the activity is resumed, so it finishes only then.
    override fun onResume() {
        super.onResume()
        finish()
    }
}
