package dev.sydenix.opencodex

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import java.io.File
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication

/**
 * The tests' Application (robolectric.properties). Each test gets a new Application and files folder, but process-wide
 * singletons would keep the first ones: the view-model factory, the Room database, the settings DataStore and
 * FileProvider's root cache. They are dropped here before every test.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        AndroidViewModelFactory::class.java.field("_instance").set(null, null)
        OpenCodexDatabase::class.java.field("INSTANCE").set(null, null)
        val dataStoreDelegate = Class.forName("dev.sydenix.opencodex.core.storage.PreferencesManagerKt").field("dataStore\$delegate").get(null)
        dataStoreDelegate.javaClass.field("INSTANCE").set(dataStoreDelegate, null)
        (FileProvider::class.java.field("sCache").get(null) as MutableMap<*, *>).clear()
        // DataStore 1.1.1 rethrows a FileNotFoundException when its unlocked first read races the write that first
        // creates the settings file. An empty file (no settings) from the start leaves no such window.
        File(filesDir, "datastore/opencodex_prefs.preferences_pb").apply { parentFile!!.mkdirs() }.createNewFile()
    }

    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) = Unit

    private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }
}
