package dev.sydenix.opencodex.ui

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import dev.sydenix.opencodex.stubs.StubServer
import org.junit.rules.ExternalResource

/** Starts the stand-ins the app needs here (stubs/): the keystore provider and the server for its fixed hosts. */
class StandIns : ExternalResource() {
    var server: StubServer? = null
        private set

    override fun before() {
        AndroidKeyStoreProvider.install()
        // Each test has a new Application, but the view-model factory keeps the first one in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        clearFileProviderCache()
        server = StubServer.start()
    }

    override fun after() {
        server?.stop()
    }

    companion object {
        /** FileProvider keeps each authority's roots in a static cache, which would point at an earlier test's folders. */
        fun clearFileProviderCache() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
