package dev.sydenix.opencodex.ui.home

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.getDocumentId
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import dev.sydenix.opencodex.stubs.StubServer
import dev.sydenix.opencodex.ui.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Waits for [cond], running the main looper meanwhile: the view model's jobs come back to it from IO threads. */
fun AppRule.until(cond: () -> Boolean) = waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
fun AppRule.waitFor(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
fun AppRule.waitGone(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
fun AppRule.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Answers the system picker that the last control started, as the user picking [result]. */
fun AppRule.pick(result: Intent) = runOnUiThread {
    shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, result) }
}

/**
 * Each test starts from a fresh app (TestApp), then [seed] lays down its state.
 */
class Fresh(private val standIns: StandIns, private val seed: suspend (Context, StubServer) -> Unit = { _, _ -> }) : ExternalResource() {
    override fun before() = runBlocking {
        seed(ApplicationProvider.getApplicationContext(), standIns.server!!)
    }
}

/** The picker's side: serves the files under cacheDir/picked as documents whose id is their path there. */
class PickedDocuments : ContentProvider() {
    private val root get() = File(context!!.cacheDir, "picked")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val id = getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") File(root, id).list()!!.sorted().map { "$id/$it" } else listOf(id)
            for (doc in ids) addRow(projection!!.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> doc
                    Document.COLUMN_MIME_TYPE -> if (File(root, doc).isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                    else -> File(doc).name
                }
            })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "dev.sydenix.opencodex.test.picked"

        /** Registers the provider and writes [files] (path under cacheDir/picked to text). */
        fun serve(context: Context, files: Map<String, String>) {
            Robolectric.buildContentProvider(PickedDocuments::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
            files.forEach { (path, text) -> File(context.cacheDir, "picked/$path").apply { parentFile!!.mkdirs() }.writeText(text) }
        }
    }
}
