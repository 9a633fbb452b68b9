// Stand-in for the workspace's git service: answers from real repositories of this machine
// through the `git` command.
package standin

import fleet.api.GitRef
import fleet.api.GitStatusApi
import fleet.api.Oid
import fleet.api.ProtocolPath
import fleet.api.Repository
import fleet.api.VcsApi
import fleet.api.VcsAuthor
import fleet.api.VcsDiffDelta
import fleet.util.channels.use
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext

object LocalGitApi : GitStatusApi, VcsApi {
  /** The lines git prints, or null when it fails. */
  private suspend fun git(dir: ProtocolPath, vararg args: String): List<String>? = withContext(Dispatchers.IO) {
    val process = ProcessBuilder("git", "-C", dir.toString(), *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val lines = process.inputStream.bufferedReader().readLines()
    if (process.waitFor() == 0) lines else null
  }

  override suspend fun discoverRepositoryUp(path: ProtocolPath, repositories: SendChannel<Repository>) {
    repositories.use {
      git(path, "rev-parse", "--show-toplevel")?.forEach { repositories.send(Repository(ProtocolPath(it))) }
    }
  }

  override suspend fun discoverRepositories(path: ProtocolPath, repositories: SendChannel<List<Repository>>) {
    repositories.use {
      val found = withContext(Dispatchers.IO) {
        File(path.toString()).walk().onEnter { it.name != ".git" }.filter { File(it, ".git").exists() }.toList()
      }
      repositories.send(found.map { Repository(ProtocolPath(it.path)) })
    }
  }

  override suspend fun resolveHead(repo: ProtocolPath, head: SendChannel<GitRef?>) {
    head.use {
      head.send(git(repo, "symbolic-ref", "-q", "HEAD")?.firstOrNull()?.let { GitRef.Symbolic(it) })
    }
  }

  override suspend fun resolveReference(repo: ProtocolPath, ref: GitRef.Symbolic, oid: SendChannel<Oid?>) {
    oid.use {
      oid.send(git(repo, "rev-parse", "-q", "--verify", ref.name)?.firstOrNull()?.let { Oid(it) })
    }
  }

  override suspend fun authors(repo: ProtocolPath, authors: SendChannel<VcsAuthor?>) {
    authors.use {
      git(repo, "log", "--format=%an%x00%ae")?.distinct()?.forEach {
        authors.send(VcsAuthor(it.substringBefore('\u0000'), it.substringAfter('\u0000')))
      }
    }
  }

  /** Without [oldCommit], the changes that [newCommit] brings. */
  override suspend fun commitsDiff(repo: ProtocolPath, oldCommit: Oid?, newCommit: Oid?, deltas: SendChannel<VcsDiffDelta>) {
    deltas.use {
      val commits = listOfNotNull(oldCommit, newCommit).map { it.hex }
      if (commits.isNotEmpty()) {
        git(repo, "diff-tree", "-r", "--no-renames", "--no-commit-id", "--name-status", "--root", *commits.toTypedArray())?.forEach {
          deltas.send(VcsDiffDelta(it.substringBefore('\t'), it.substringAfter('\t')))
        }
      }
    }
  }
}
