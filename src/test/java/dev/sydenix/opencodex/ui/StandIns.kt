package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import dev.sydenix.opencodex.stubs.StubServer
import org.junit.rules.ExternalResource

/** Starts the stand-ins the app needs here (stubs/): the keystore provider and the server for its fixed hosts. */
class StandIns : ExternalResource() {
    var server: StubServer? = null
        private set

    override fun before() {
        AndroidKeyStoreProvider.install()
        server = StubServer.start()
    }

    override fun after() {
        server?.stop()
    }
}
