/*
 * Declares the git queries: repository discovery, plus reading HEAD, references, authors and
 * commit diffs. Each result is pushed into a channel supplied by the caller, and the call then
 * closes that channel, so the caller can simply drain it to the end.
 */
package fleet.api

import kotlinx.coroutines.channels.SendChannel

/**
 * Each call sends what it finds into the given channel and then closes it.
 */
interface GitStatusApi {
  /**
   * Sends the repository that encloses path, if there is one; the tests show that a folder deep
   * inside a repository yields exactly that repository.
   */
  suspend fun discoverRepositoryUp(path: ProtocolPath, repositories: SendChannel<Repository>)
  /**
   * Sends every repository found under path as a single list, nested repositories included.
   */
  suspend fun discoverRepositories(path: ProtocolPath, repositories: SendChannel<List<Repository>>)
}

data class Repository(val path: ProtocolPath)

/**
 * Each call sends what it finds into the given channel and then closes it.
 */
interface VcsApi {
  suspend fun resolveHead(repo: ProtocolPath, head: SendChannel<GitRef?>)
  suspend fun resolveReference(repo: ProtocolPath, ref: GitRef.Symbolic, oid: SendChannel<Oid?>)
  suspend fun authors(repo: ProtocolPath, authors: SendChannel<VcsAuthor?>)
  suspend fun commitsDiff(repo: ProtocolPath, oldCommit: Oid?, newCommit: Oid?, deltas: SendChannel<VcsDiffDelta>)
}

sealed class GitRef {
  data class Symbolic(val name: String) : GitRef()
}

data class Oid(val hex: String)

data class VcsAuthor(val name: String, val email: String)

/** One changed path; status is git's letter for the change (A, M, D, ...). */
data class VcsDiffDelta(val status: String, val path: String)
