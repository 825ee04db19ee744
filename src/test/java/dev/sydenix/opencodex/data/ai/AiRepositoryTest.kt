/*
 * Runs AiRepository's OpenAI chat stream against a MockWebServer. An interceptor rewrites each
 * request's scheme, host and port to the local server and keeps the path. The test enqueues a 401
 * response and then a streamed reply. It checks that the repository retries with the second stored
 * key and emits each streamed content delta as its own element.
 */
package dev.sydenix.opencodex.data.ai

import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * shuts down.
     */
    private val server = MockWebServer()
    private lateinit var prefs: PreferencesManager

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server.start()
        prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = server.shutdown()

    // The providers' fixed hosts are sent to the local server.
    private fun repository() = AiRepository(prefs, OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // Only scheme, host and port change, so takeRequest still sees the provider's own path,
        // such as /v1/chat/completions.
        chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build())
    }.build())

    /**
     * Sends the message hi with no history and a fixed file context, and collects the whole flow
     * into a list.
     */
    private fun chat(repository: AiRepository) =
        runBlocking { repository.streamChat("hi", emptyList(), "A.kt", "Kotlin", "val a = 1", null, null).toList() }

    @Test
    fun openAiStreamFailsOverToTheNextKey() = runBlocking {
        prefs.setAiProvider(AiProvider.OPENAI.name)
        // Keys are tried in list order, so bad goes out first.
        prefs.setProviderApiKeys(AiProvider.OPENAI, listOf("bad", "good"))
        // The first enqueued response answers the first request, the one carrying the bad key.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid key\"}"))
        // Server-sent events: each data line carries one delta, and data: [DONE] ends the stream.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            "data: {\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}\n\ndata: [DONE]\n\n"
        ))

        // The 401 adds no element; only the two deltas from the second response reach the list.
        assertEquals(listOf("Hel", "lo"), chat(repository()))
        assertEquals("Bearer bad", server.takeRequest().getHeader("Authorization"))
        // takeRequest returns requests in arrival order, so this is the retry.
        val second = server.takeRequest()
        assertEquals("/v1/chat/completions", second.path)
        assertEquals("Bearer good", second.getHeader("Authorization"))
    }
}
