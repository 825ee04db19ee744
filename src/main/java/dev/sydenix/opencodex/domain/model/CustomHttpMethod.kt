/*
 * Lists the supported request methods, each with a display label.
 */
package dev.sydenix.opencodex.domain.model

enum class CustomHttpMethod(val label: String) {
    POST("POST"),
    GET("GET")
}
