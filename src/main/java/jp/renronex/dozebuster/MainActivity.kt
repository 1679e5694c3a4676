/*
 * Shows main_activity and, on a fresh start only, places a new MainFragment in R.id.container;
 * this is the screen the tests reach through Host.launch.
 */
package jp.renronex.dozebuster

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.renronex.dozebuster.ui.main.MainFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            // commitNow adds the fragment before onCreate returns, so its views exist as soon as
            // the activity is created.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()
        }
    }
}
