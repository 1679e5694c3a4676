package jp.renronex.dozebuster

import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Android's part in running the app under Robolectric: a new process, its content providers, then
 * the launcher activity.
 */
object Host {
    /** Starts the app's process: no singletons from an earlier one, then the manifest's provider. */
    fun startProcess() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    /** Opens the launcher activity through its lifecycle to resumed. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
}
