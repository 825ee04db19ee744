/*
 * Checks that an OpenAI key saved through PreferencesManager is not written to the settings
 * DataStore in plain text. It also checks that decrypting text that was never encrypted returns an
 * empty string instead of throwing.
 */
package dev.sydenix.opencodex.core.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    @Test
    fun anApiKeyIsStoredEncryptedAndTextThatDoesNotDecryptReadsEmpty() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = PreferencesManager(context)
        prefs.setOpenAiApiKey("sk-one")

        // Reads the raw value stored under KEY_OPENAI_KEYS straight from the DataStore, without
        // going through PreferencesManager.
        val stored = context.dataStore.data.first()[PreferencesManager.KEY_OPENAI_KEYS].orEmpty()
        // A value that is non-empty but lacks the key text shows something was stored, and that it
        // is not the plain key.
        assertFalse(stored.isEmpty() || stored.contains("sk-one"))
        assertEquals("", prefs.keystoreHelper.decrypt("not-encrypted"))
    }
}
