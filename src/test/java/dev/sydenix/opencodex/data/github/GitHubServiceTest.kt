/*
 * Runs three GitHubService paths against a MockWebServer reached through a host-rewriting
 * interceptor. The first updates one file through the contents API. The second downloads and
 * unpacks a repository zipball. The third reads a workflow run and repository info whose JSON
 * holds nulls. Each test enqueues responses in the order the service makes its requests, then
 * reads the recorded requests back in that order to check paths, headers and bodies.
 */
package dev.sydenix.opencodex.data.github

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GitHubServiceTest {
    private val server = MockWebServer()
    private lateinit var service: GitHubService

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server.start()
        // api.github.com is sent to the local server.
        service = GitHubService(PreferencesManager(ApplicationProvider.getApplicationContext()), OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // Scheme, host and port are replaced while the path and query are kept, so the
            // recorded paths are the GitHub API paths.
            chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build())
        }.build())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun commitAndPushFileUpdatesTheExistingFile() = runBlocking {
        // The first response answers the lookup of the existing file and supplies its blob sha.
        server.enqueue(MockResponse().setBody("{\"sha\":\"old-blob\"}"))
        // The second response answers the write and carries the new commit sha, its URL and the
        // new blob sha.
        server.enqueue(MockResponse().setBody("{\"commit\":{\"sha\":\"c1\",\"html_url\":\"https://github.com/o/r/commit/c1\"},\"content\":{\"sha\":\"new-blob\"}}"))

        val result = service.commitAndPushFile("o", "r", "src/A.kt", "class A", "Edit A", "dev", "tok").getOrThrow()

        assertEquals(GitHubCommitResult("c1", "new-blob", "https://github.com/o/r/commit/c1"), result)
        // The branch argument dev becomes the ref query of the lookup.
        assertEquals("/repos/o/r/contents/src/A.kt?ref=dev", server.takeRequest().path)
        val put = server.takeRequest()
        assertEquals("Bearer tok", put.getHeader("Authorization"))
        // The write must send back the old blob sha and carry the file text base64-encoded.
        val body = JSONObject(put.body.readUtf8())
        assertEquals("old-blob", body.getString("sha"))
        assertEquals("class A", String(Base64.decode(body.getString("content"), Base64.DEFAULT)))
    }

    @Test
    fun downloadAndExtractStripsTheRootFolderAndStaysInTarget() = runBlocking {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for ((name, text) in listOf("o-r-abc/README.md" to "# R", "o-r-abc/src/A.kt" to "class A", "o-r-abc/../evil.txt" to "x")) {
                out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry()
            }
        }
        server.enqueue(MockResponse().setBody(Buffer().write(zip.toByteArray())))
        // A fresh temp folder is target's parent, which is where an escaping entry would land.
        val target = File(Files.createTempDirectory("clone").toFile(), "r")

        val count = service.downloadAndExtractRepository("o", "r", "main", target, "tok").getOrThrow()

        // Only README.md and src/A.kt are counted; the escaping entry is not.
        assertEquals(2, count)
        assertEquals("class A", File(target, "src/A.kt").readText())
        // Stripping o-r-abc/ turns the third entry into ../evil.txt, which would resolve next to
        // target.
        assertFalse(File(target.parentFile, "evil.txt").exists())
        // The branch main is the last part of the zipball path.
        assertEquals("/repos/o/r/zipball/main", server.takeRequest().path)
    }

    @Test
    fun jsonNullsOfARunInProgressAndOfADescriptionReadAsAbsent() = runBlocking {
        // Three responses, in request order: the runs list, that run's jobs, then the repository
        // info.
        server.enqueue(MockResponse().setBody("{\"workflow_runs\":[{\"id\":7,\"status\":\"in_progress\",\"conclusion\":null}]}"))
        server.enqueue(MockResponse().setBody("{\"jobs\":[{\"id\":8,\"status\":\"in_progress\",\"conclusion\":null," +
            "\"steps\":[{\"name\":\"Build\",\"status\":\"in_progress\",\"conclusion\":null}]}]}"))
        server.enqueue(MockResponse().setBody("{\"name\":\"r\",\"description\":null}"))

        // This takes two requests, the runs list and then the jobs, so the third response is left
        // for getRepositoryInfo.
        val run = service.getLatestWorkflowRunStatus("o", "r", "build.yml", "tok").getOrThrow()!!

        // JSON null conclusions must come out as Kotlin null, not as the text null.
        assertEquals(listOf(null, null), listOf(run.conclusion, run.jobs.single().jobConclusion))
        // Each step is summarised as its status in brackets followed by its name.
        assertEquals(listOf("[in_progress] Build"), run.jobs.single().stepsSummary)
        // A null description likewise reads as Kotlin null.
        assertEquals(null, service.getRepositoryInfo("o", "r", "tok").getOrThrow().description)
    }
}
