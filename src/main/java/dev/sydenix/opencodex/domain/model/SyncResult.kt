/*
 * Models a sync outcome as one of three cases, so a when over SyncResult can cover them all
 * without an else branch.
 */
package dev.sydenix.opencodex.domain.model

sealed class SyncResult {
    data class Success(
        val message: String,
        val filesSynced: Int
    ) : SyncResult()
    
    data class Error(
        val errorMessage: String
    ) : SyncResult()
    
    data class Conflict(
        val message: String,
        val conflictingFiles: List<String>
    ) : SyncResult()
}
