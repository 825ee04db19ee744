/*
 * Lists the project kinds the runner distinguishes, each with a display label and a short badge.
 */
package dev.sydenix.opencodex.core.runner

/**
 * label is the readable name, badge the short uppercase tag.
 */
enum class ProjectStack(val label: String, val badge: String) {
    KOTLIN_ANDROID("Kotlin / Android", "KOTLIN • APK"),
    WEB("HTML / CSS / JS", "WEB CONSOLE"),
    PYTHON("Python", "PYTHON"),
    NODE_JS("JavaScript / Node", "NODE.JS"),
    C_CPP("C / C++", "C / C++"),
    SHELL("Shell Script", "SHELL"),
    GENERAL("Workspace", "TERMINAL"),
}
