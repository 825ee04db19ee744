/*
 * Takes GitManager through one repository's life: init, an untracked listing, a first commit of
 * everything, then a commit of one of two changed files. The caller passes the set of staged paths
 * on each status and commit call. The test checks that a file left out of that set stays modified
 * after the partial commit.
 */
package dev.sydenix.opencodex.core.git

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GitManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun commitsShowInStatusAndLogAndAPartialCommitKeepsTheOtherFiles() = runBlocking {
        val git = GitManager()
        val dir = tmp.newFolder("p")
        git.initRepository(dir).getOrThrow()
        File(dir, "a.txt").writeText("a")
        File(dir, "b.txt").writeText("b")
        // The .gitignore written at init keeps build output and logs out of status and commits.
        File(dir, "app/build/out.bin").apply { parentFile!!.mkdirs() }.writeText("o")
        File(dir, "run.log").writeText("l")
        // The .gitignore itself shows as untracked, while app/build/out.bin and run.log do not.
        assertEquals(listOf(".gitignore", "a.txt", "b.txt"), git.getRepositoryStatus(dir, emptySet()).untrackedFiles.map { it.relativePath }.sorted())

        // With an empty stagedPaths, the commit takes all three untracked files.
        assertEquals(3, git.commit(dir, "first", stagedPaths = emptySet()).getOrThrow().filesChangedCount)
        File(dir, "a.txt").writeText("a2")
        File(dir, "b.txt").writeText("b2")
        // The set passed here decides which changed files are reported as staged; b.txt, left out
        // of it, is reported as modified.
        val status = git.getRepositoryStatus(dir, setOf("a.txt"))
        assertEquals(listOf("a.txt"), status.stagedFiles.map { it.relativePath })
        assertEquals(listOf("b.txt"), status.modifiedFiles.map { it.relativePath })

        // Only a.txt goes into this commit, so b.txt's change stays in the working tree.
        git.commit(dir, "second", stagedPaths = setOf("a.txt")).getOrThrow()
        val after = git.getRepositoryStatus(dir, emptySet())
        // Commits are listed newest first.
        assertEquals(listOf("second", "first"), after.commits.map { it.message })
        assertEquals(listOf("b.txt"), after.modifiedFiles.map { it.relativePath })
        assertTrue(after.untrackedFiles.isEmpty() && after.stagedFiles.isEmpty())
    }
}
