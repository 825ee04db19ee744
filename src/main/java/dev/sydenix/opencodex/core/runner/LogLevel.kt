/*
 * Marks a log line as a step, command, output stream or outcome.
 */
package dev.sydenix.opencodex.core.runner

enum class LogLevel {
    STEP, INFO, COMMAND, STDOUT, STDERR, SUCCESS, WARN
}
