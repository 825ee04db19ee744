/*
 * Checks that CustomAiEndpoint.fromJson falls back to POST when the stored method is not a
 * CustomHttpMethod.
 */
package dev.sydenix.opencodex.domain.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric gives the test a working org.json, which the plain JVM test classpath lacks.
 */
@RunWith(RobolectricTestRunner::class)
class CustomAiEndpointTest {
    @Test
    fun unknownMethodLoadsAsPost() {
        // The JSON is printed and parsed again, so fromJson reads a fresh object rather than the
        // one just built.
        val json = CustomAiEndpoint(name = "n", url = "http://127.0.0.1:1").toJson().put("method", "BREW")
        assertEquals(CustomHttpMethod.POST, CustomAiEndpoint.fromJson(JSONObject(json.toString())).method)
    }
}
