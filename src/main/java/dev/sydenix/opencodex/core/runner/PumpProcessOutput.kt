/*
 * Tags each stdout line OUT and each stderr line ERR, and reads both pipes at once so that one
 * full buffer cannot block the process.
 */
package dev.sydenix.opencodex.core.runner

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Reads stdout and stderr concurrently and forwards each line to onLog.
internal suspend fun pumpProcessOutput(
    process: Process,
    onLog: suspend (OutputLogEntry) -> Unit,
) = coroutineScope {
    val outJob = async(Dispatchers.IO) {
        process.inputStream.bufferedReader().use { reader ->
            var line = reader.readLine()
            // readLine returns null once the process closes the stream, which ends the loop.
            while (line != null) {
                onLog(
                    OutputLogEntry(
                        tag = "OUT",
                        message = line,
                        level = LogLevel.STDOUT,
                    ),
                )
                line = reader.readLine()
            }
        }
    }
    val errJob = async(Dispatchers.IO) {
        process.errorStream.bufferedReader().use { reader ->
            var line = reader.readLine()
            while (line != null) {
                // onLog can run from both coroutines at once, so lines from the two streams may
                // interleave.
                onLog(
                    OutputLogEntry(
                        tag = "ERR",
                        message = line,
                        level = LogLevel.STDERR,
                    ),
                )
                line = reader.readLine()
            }
        }
    }
    // The function returns only after both streams reach end of file, and a failed reader cancels
    // the scope and rethrows.
    outJob.await()
    errJob.await()
}
