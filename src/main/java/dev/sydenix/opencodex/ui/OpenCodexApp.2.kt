package dev.sydenix.opencodex.ui

import android.widget.Toast
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.domain.model.Project

// Callback handlers for OpenCodexApp that show toast messages and forward
// user actions to the view model.

private fun onPatchApplied(context: android.content.Context, onResult: (PatchApplyResult) -> Unit, patchResult: PatchApplyResult) {
                                        // The toast is shown before the result is forwarded,
                                        // whether or not the patch succeeded.
                                        Toast.makeText(context, patchResult.message, Toast.LENGTH_SHORT).show()
                                        onResult(patchResult)
                                    }

/**
 * The cast throws ClassCastException unless the current screen is an Editor, so only call this
 * from the editor.
 */
private fun resolveAiFileChanges(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, fileBlocks: List<Any>, openTabsMap: Map<Any, Any>) = viewModel.resolveAiFileChangesForPush((screen as dev.sydenix.opencodex.ui.Screen.Editor).project.rootPath, fileBlocks, openTabsMap)

private fun pushFileAndToast(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, context: android.content.Context, owner: String, repo: String, filePath: String, content: String, msg: String, branch: String) = viewModel.pushFileToGitHub(owner, repo, filePath, content, msg, branch, onResult = { res ->
                                    showFilePushResult(context, res)
                                })

private fun showFilePushResult(context: android.content.Context, res: Result<Any>) = if (res.isSuccess) {
                                        // getOrThrow() cannot throw here because isSuccess was
                                        // checked. The cast throws ClassCastException if the
                                        // success value is not a GitHubCommitResult.
                                        val commit = res.getOrThrow() as dev.sydenix.opencodex.data.github.GitHubCommitResult
                                        // take(7) shows the short SHA form; a shorter string is
                                        // shown whole.
                                        Toast.makeText(context, "Pushed to GitHub: ${commit.commitSha.take(7)}", Toast.LENGTH_LONG).show()
                                    } else {
                                        // exceptionOrNull()?.message can be null, which shows as
                                        // "Push failed: null".
                                        Toast.makeText(context, "Push failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                                    }

private fun pushFilesAndToast(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, context: android.content.Context, owner: String, repo: String, files: List<Any>, msg: String, branch: String, createNew: Boolean) = viewModel.pushMultipleFilesToGitHub(
                                    owner = owner,
                                    repo = repo,
                                    files = files,
                                    commitMessage = msg,
                                    baseBranch = branch,
                                    autoCreateBranch = createNew,
                                    onResult = { res ->
                                        showFilesPushResult(context, branch, res)
                                    }
                                )

private fun showFilesPushResult(context: android.content.Context, branch: String, res: Result<Any>) = if (res.isSuccess) {
                                            val commits = res.getOrThrow() as List<Any>
                                            // commits.size is reported as the file count. On an
                                            // empty list firstOrNull() yields null, so the text
                                            // reads "(null)" in place of a short SHA.
                                            Toast.makeText(context, "Pushed ${commits.size} files to $branch (${(commits.firstOrNull() as dev.sydenix.opencodex.data.github.GitHubCommitResult?)?.commitSha?.take(7)})", Toast.LENGTH_LONG).show()
                                        } else {
                                            // A null exception message appears as "null" in the
                                            // toast.
                                            Toast.makeText(context, "Push failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                                        }

private fun onCancelAiGeneration(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.cancelAiGeneration()

private fun onClearAiChat(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearAiChat()

private fun onOpenOutputFromEditor(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen) {
                            // The cast also smart-casts screen, which lets the next line read
                            // screen.project without casting again.
                            viewModel.selectOutputProject((screen as dev.sydenix.opencodex.ui.Screen.Editor).project)
                            // The Output screen receives only the project id, after the project
                            // has already been selected.
                            viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Output(screen.project.id))
                        }

private fun onOpenSettings(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Settings)

private fun onOpenHome(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)

private fun onCreateFileInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, parent: java.io.File, name: String, tpl: String) {
                            // This bare cast acts as a precondition: it throws if the screen is
                            // not an Editor and otherwise smart-casts screen for the lines below.
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.createFileInRoom(
                                projectId = screen.project.id,
                                projectRootDir = screen.project.rootDir,
                                parent = parent,
                                name = name,
                                template = tpl,
                                onResult = { res -> onCreateFileResult(context, res) }
                            )
                        }

private fun onCreateFileResult(context: android.content.Context, res: Result<Any>) = if (res.isSuccess) {
                                    // The success value must be a ProjectFileEntity, or this cast
                                    // throws. Its name appears in the toast.
                                    val o = res.getOrThrow() as dev.sydenix.opencodex.data.local.db.ProjectFileEntity
                                    Toast.makeText(context, "Created ${o.name} in Room SQLite & disk", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

private fun onCreateDirectoryInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, parent: java.io.File, dirName: String) {
                            // Same rule as file creation: the screen must be an Editor, and the
                            // cast makes screen.project usable below.
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.createDirectoryInRoom(
                                projectId = screen.project.id,
                                projectRootDir = screen.project.rootDir,
                                parent = parent,
                                dirName = dirName,
                                onResult = { res -> onCreateDirectoryResult(context, res) }
                            )
                        }

private fun onCreateDirectoryResult(context: android.content.Context, res: Result<Any>) = if (res.isSuccess) {
                                    // As with files, the success value is cast to
                                    // ProjectFileEntity to read the folder name.
                                    val o = res.getOrThrow() as dev.sydenix.opencodex.data.local.db.ProjectFileEntity
                                    Toast.makeText(context, "Created folder ${o.name}", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

private fun onDeleteFileInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, entity: dev.sydenix.opencodex.data.local.db.ProjectFileEntity) {
                            // The screen must be an Editor; the project root path comes from it,
                            // not from the entity.
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.deleteFileInRoom(
                                fileEntity = entity,
                                projectRootPath = screen.project.rootPath,
                                onResult = { res -> onDeleteFileResult(context, res) }
                            )
                        }

/**
 * On success the result value is ignored; only the failure message is read.
 */
private fun onDeleteFileResult(context: android.content.Context, res: Result<Any>) = if (res.isSuccess) {
                                    Toast.makeText(context, "Deleted from Room & disk", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed to delete: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

private fun onSyncDiskFilesToRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context) {
                            // The screen must be an Editor; project id and root dir both come from
                            // it.
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.syncDiskFilesToRoom(
                                projectId = screen.project.id,
                                projectRootDir = screen.project.rootDir
                            )
                            // syncDiskFilesToRoom takes no callback, so this toast appears as soon
                            // as the call returns and says nothing about whether the sync
                            // succeeded.
                            Toast.makeText(context, "Synchronized Room SQLite with disk", Toast.LENGTH_SHORT).show()
                        }

/**
 * The unlock call is made with false.
 */
private fun onDisableFreeAi24HourUnlock(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.grantFreeAi24HourUnlock(false)

private fun onSwitchToFreeAi(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.switchToFreeAiProvider()

private fun onReturnHome(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)

/**
 * Identical to onDisableFreeAi24HourUnlock; both pass false.
 */
private fun onDisableFreeAi24HourUnlockAgain(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.grantFreeAi24HourUnlock(false)

/**
 * Identical to onSwitchToFreeAi.
 */
private fun onSwitchToFreeAiAgain(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.switchToFreeAiProvider()

/**
 * A null customPrompt is forwarded unchanged.
 */
private fun onDebugOutputWithAi(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, customPrompt: String?) = viewModel.debugOutputWithAi(customPrompt)

private fun onCancelOutputAiGeneration(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.cancelOutputAiGeneration()

private fun onClearOutputAiChat(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearOutputAiChat()

private fun onApplyOutputSingleFileFix(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, filePath: String, code: String, onDone: (Boolean, String?) -> Unit) = viewModel.applyOutputSingleFileFix(filePath, code, onResult = { patchRes ->
                            onApplyOutputSingleFileFixDone(onDone, patchRes)
                        })

/**
 * Reduces a PatchApplyResult to its success flag and message for the caller.
 */
private fun onApplyOutputSingleFileFixDone(onDone: (Boolean, String?) -> Unit, patchRes: dev.sydenix.opencodex.data.ai.PatchApplyResult) = onDone(patchRes.success, patchRes.message)

/**
 * onDone is handed to the view model unchanged, so its arguments are whatever
 * applyAllOutputAiFixes reports.
 */
private fun onApplyAllOutputAiFixes(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, fileBlocks: List<Any>, rerunAfterApply: Boolean, onDone: (Boolean, Int, String?) -> Unit) = viewModel.applyAllOutputAiFixes(fileBlocks, rerunAfterApply, onDone)

private fun onInstallRecommendedPackagesAndRerun(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.installRecommendedPackagesAndRerun()

private fun onDismissRecommendationPopup(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, clear: Boolean) = viewModel.dismissRecommendationPopup(clear)

private fun onReopenRecommendationPopup(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.reopenRecommendationPopup()

private fun onSelectOutputProject(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, proj: Project) = viewModel.selectOutputProject(proj)

private fun onOpenEditor(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, proj: Project) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Editor(proj))

private fun onCompileKotlinProjectToApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.compileKotlinProjectToApk()

private fun onScaffoldAndroidApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.scaffoldAndroidApkForProject()

/**
 * A null token is forwarded as is.
 */
private fun onLinkRepoAndBuildKotlinApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, ownerRepo: String, token: String?, branch: String) = viewModel.linkRepoAndBuildKotlinApk(ownerRepo, token, branch)

private fun onRunTerminalCommand(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, cmd: String) = viewModel.runTerminalCommand(cmd)

private fun onStopOutputExecution(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.stopOutputExecution()

private fun onClearOutputLogs(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearOutputLogs()

private fun onAppendOutputLog(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, tag: String, msg: String, lvl: LogLevel) = viewModel.appendOutputLog(tag, msg, lvl)

private fun onCloseWebPreview(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.closeWebPreview()

private fun onOpenHomeFromPreview(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)
