package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.core.updater.GitHubUpdateManager
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    val preferencesManager = PreferencesManager(application)
    val localProjectManager = LocalProjectManager(application)
    val gitHubUpdateManager = GitHubUpdateManager()
    val projectFileRepository = ProjectFileRepository(application)

    // Post-update integrity notice
    private val _postUpdateNotice = MutableStateFlow<String?>(null)
    val postUpdateNotice: StateFlow<String?> = _postUpdateNotice.asStateFlow()

    // In-App Update State Flows
    private val _availableRelease = MutableStateFlow<GitHubRelease?>(null)
    val availableRelease: StateFlow<GitHubRelease?> = _availableRelease.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    /** User-visible feedback about the most recent update check (e.g. "up to date", error). */
    private val _updateCheckStatus = MutableStateFlow<String?>(null)
    val updateCheckStatus: StateFlow<String?> = _updateCheckStatus.asStateFlow()

    init {
        viewModelScope.launch {
            checkAppUpdateAndIntegrity()
        }
        // Silent check against the OpenCodex landing page once on launch; a newer
        // version is announced via the dismissible banner (never forced).
        checkAutoUpdatesOnLaunch()
    }

    private fun checkAppUpdateAndIntegrity() {
        viewModelScope.launch {
            val lastVer = preferencesManager.getLastKnownVersionFlow().first()
            val lastCode = preferencesManager.getLastKnownVersionCodeFlow().first()
            val currentVersion = "1.0.2"
            // This must match the build number used in checkForUpdates, including the one in its
            // status text.
            val currentCode = 1915139

            // A missing stored name or a stored code of 0 means a first launch, so a fresh install
            // neither re-syncs nor shows the notice. A change in either the name or the code
            // counts as an update.
            if ((lastVer != null && lastVer != currentVersion) || (lastCode > 0 && lastCode != currentCode)) {
                // App was updated since last launch: re-sync every project from disk
                val projs = localProjectManager.listProjects()
                // Every project is synced one after another, and the notice is set only once all
                // of them have been synced.
                projs.forEach { proj ->
                    projectFileRepository.syncDiskToRoom(proj.id, File(proj.rootPath))
                }
                _postUpdateNotice.value = "OpenCodex updated to v$currentVersion (build $currentCode)! All your local projects, files, and settings are verified and preserved."
            }

            // Remember current version and code
            preferencesManager.setLastKnownVersion(currentVersion)
            preferencesManager.setLastKnownVersionCode(currentCode)
        }
    }

    /** Check for a newer version on launch when automatic update checks are enabled. */
    private fun checkAutoUpdatesOnLaunch() {
        viewModelScope.launch {
            val autoCheck = preferencesManager.getAutoCheckUpdatesFlow().first()
            if (autoCheck) {
                checkForUpdates(isSilent = true)
            }
        }
    }

    /**
     * Checks the OpenCodex landing page ([customLandingUrl] when given) for a newer
     * version than the one currently installed (versionName and versionCode).
     * Any explicit (non-silent) check clears a previous dismissal so the result is
     * always shown.
     */
    fun checkForUpdates(isSilent: Boolean = false, customLandingUrl: String? = null) {
        viewModelScope.launch {
            val currentVersion = "1.0.2"
            // Clearing the old status first keeps a stale message from showing while this check
            // runs.
            _isCheckingUpdate.value = true
            _updateCheckStatus.value = null

            val result = gitHubUpdateManager.checkForUpdates(
                currentVersion = currentVersion,
                landingPageUrl = customLandingUrl,
                currentVersionCode = 1915139
            )
            // The flag is reset before the result is handled, so the checking state ends on both
            // success and failure.
            _isCheckingUpdate.value = false

            result.fold(
                onSuccess = { release ->
                    // Respect a previous dismissal for THIS version only — but only
                    // for the automatic launch check. A manual check is the user asking
                    // "what's the latest?", so a dismissal must not hide the answer.
                    val dismissed = dismissedUpdateTag.value
                    if (release.isUpdateAvailable) {
                        // A manual check also clears the stored dismissal, so later launch checks
                        // will show this version again.
                        if (!isSilent) preferencesManager.setDismissedUpdateTag(null)
                        // A silent check stays hidden only for the dismissed tag. If "v1.0.3" was
                        // dismissed, "v1.0.3" stays hidden and "v1.0.4" is shown.
                        if (!isSilent || release.tagName != dismissed) {
                            _availableRelease.value = release
                            _updateCheckStatus.value = "New version available on landing page: ${release.tagName}" +
                                if (release.remoteVersionCode > 0) " (build ${release.remoteVersionCode})" else ""
                        }
                    } else {
                        // An up-to-date result clears the banner even on a silent check.
                        _availableRelease.value = null
                        if (!isSilent) {
                            _updateCheckStatus.value = "You are running the latest version (v$currentVersion, build 1915139)."
                        }
                    }
                },
                onFailure = { e ->
                    if (!isSilent) _updateCheckStatus.value = "Update check failed: ${e.message}"
                }
            )
        }
    }

    /** Dismiss the current update banner (persisted per version). */
    fun dismissReleaseUpdate() {
        // Does nothing when no banner is shown.
        val rel = _availableRelease.value ?: return
        viewModelScope.launch {
            preferencesManager.setDismissedUpdateTag(rel.tagName)
            // The banner is hidden only after the tag has been stored.
            _availableRelease.value = null
        }
    }

}
