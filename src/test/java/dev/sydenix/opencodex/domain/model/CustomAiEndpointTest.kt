package dev.sydenix.opencodex.domain.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomAiEndpointTest {
    @Test
    fun endpointsSurviveTheJsonRoundTrip() {
        val endpoints = listOf(
            CustomAiEndpoint(name = "local", url = "http://127.0.0.1:1/v1/chat", model = "m", apiKeys = listOf("k1", "k2"),
                extraHeaders = mapOf("X-Team" to "a")),
            CustomAiEndpoint(name = "get", url = "http://127.0.0.1:1/ask", method = CustomHttpMethod.GET,
                payloadStyle = CustomPayloadStyle.GET_QUERY, queryParamName = "q")
        )
        assertEquals(endpoints, CustomAiEndpoint.listFromJson(CustomAiEndpoint.listToJson(endpoints)))
    }

    @Test
    fun unknownMethodLoadsAsPost() {
        val json = CustomAiEndpoint(name = "n", url = "http://127.0.0.1:1").toJson().put("method", "BREW")
        assertEquals(CustomHttpMethod.POST, CustomAiEndpoint.fromJson(JSONObject(json.toString())).method)
    }
}
