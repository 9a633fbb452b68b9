/*
 * Builds real repositories with the git command in a temporary folder and checks what LocalGitApi
 * reports about them. The helpers run git, create repositories on branch main, and make commits
 * whose author names also become file contents, so each commit changes exactly the files it is
 * given.
 */
package fleet.api

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import standin.LocalGitApi

class GitTest {
  /**
   * The real path, with links resolved, is used so that paths built here compare equal to the ones
   * the API reports.
   */
  private val root = createTempDirectory().toRealPath().toFile()

  private fun git(dir: File, vararg args: String): String {
    val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    // Stderr is merged into out, so a failing git command throws with its full message.
    check(process.waitFor() == 0) { out }
    return out.trim()
  }

  private fun repository(name: String) = File(root, name).also {
    it.mkdirs()
    git(it, "init", "-q", "-b", "main")
  }

  private fun commit(repo: File, author: String, vararg files: String): Oid {
    // Appending the author name changes a file that exists and creates one that does not; this is
    // why the second commit yields M for b.txt and A for c.txt.
    files.forEach { File(repo, it).appendText("$author\n") }
    git(repo, "add", ".")
    // The author is set per command, so no global git identity is needed.
    git(repo, "-c", "user.name=$author", "-c", "user.email=$author@example.org", "commit", "-q", "-m", author)
    return Oid(git(repo, "rev-parse", "HEAD"))
  }

  private val File.protocolPath get() = ProtocolPath(path)

  @Test
  fun `repositories are found up from a folder and below one`() = runBlocking {
    val first = repository("first")
    val second = repository("nested/second")
    val inside = File(first, "sub/dir").apply { mkdirs() }
    // Searching up from first/sub/dir finds only first, not the enclosing temporary folder.
    assertEquals(listOf(Repository(first.protocolPath)), LocalGitApi.discoverRepositoryUp(inside.protocolPath).toList())
    // single() confirms that exactly one list arrives, and that list holds the nested repository
    // too.
    val found = LocalGitApi.discoverRepositories(root.protocolPath).single()
    assertEquals(setOf(Repository(first.protocolPath), Repository(second.protocolPath)), found.toSet())
  }

  @Test
  fun `a repository's head, references, authors and diffs flow`() = runBlocking {
    val repo = repository("repo")
    val old = commit(repo, "ann", "a.txt", "b.txt")
    val new = commit(repo, "bob", "b.txt", "c.txt")
    val path = repo.protocolPath
    val head = LocalGitApi.resolveHead(path).single()
    assertEquals(GitRef.Symbolic("refs/heads/main"), head)
    assertEquals(new, LocalGitApi.resolveReference(path, head as GitRef.Symbolic).single())
    assertEquals(setOf("ann", "bob"), LocalGitApi.authors(path).toList().map { it!!.name }.toSet())
    // The diff from old to new shows b.txt modified and c.txt added, while a.txt is untouched and
    // absent.
    assertEquals(listOf(VcsDiffDelta("M", "b.txt"), VcsDiffDelta("A", "c.txt")), LocalGitApi.commitsDiff(path, old, new).toList())
  }
}
