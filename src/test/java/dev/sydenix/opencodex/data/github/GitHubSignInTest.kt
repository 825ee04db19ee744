/*
 * Signs in through GitHubAccountManager against a StubServer that is started for each test, with
 * users added only through addUser. One test signs in with a token that was never added and checks
 * the exact error message. The other adds a user with only a token and login, and checks that
 * name, bio and email come back as null.
 */
package dev.sydenix.opencodex.data.github

import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import dev.sydenix.opencodex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GitHubSignInTest {
    private lateinit var server: StubServer
    private lateinit var prefs: PreferencesManager

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server = StubServer.start()
        prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun unknownTokenIsRefused() = runBlocking {
        // No user was added, so this token is unknown to the server.
        val result = GitHubAccountManager(prefs).signInWithToken("ghp_other")
        // The message is compared word for word, so rewording it breaks this test.
        assertEquals("Invalid GitHub token or expired credentials.", result.exceptionOrNull()?.message)
    }

    @Test
    fun aProfileWithoutNameBioOrEmailReadsThemAsAbsent() = runBlocking {
        // Registers only a token and a login, leaving name, bio and email unset.
        server.addUser("ghp_octo", "octo")
        val user = GitHubAccountManager(prefs).signInWithToken("ghp_octo").getOrThrow()
        assertEquals(listOf(null, null, null), listOf(user.name, user.bio, user.email))
    }
}
