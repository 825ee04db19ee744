/*
 * Names the kinds of install recommendation: three for Python and one for Node packages.
 */
package dev.sydenix.opencodex.core.runner

enum class RecommendationKind {
    PYTHON_PACKAGES,
    PYTHON_PIP,
    PYTHON_RUNTIME_AND_PACKAGES,
    NODE_PACKAGES,
}
