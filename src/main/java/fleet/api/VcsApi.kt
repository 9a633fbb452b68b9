/*
 * Wraps VcsApi's channel-based calls as cold flows: each collection makes a new channel pair,
 * hands the sender to the call and re-emits whatever arrives on the receiver.
 */
package fleet.api

import fleet.util.channels.channels
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Conflated, so a slow collector skips straight to the latest head.
 */
fun VcsApi.resolveHead(repo: ProtocolPath): Flow<GitRef?> = flow {
  val (sender, receiver) = channels<GitRef?>()
  resolveHead(repo, sender)
  emitAll(receiver)
}.conflate()

fun VcsApi.resolveReference(repo: ProtocolPath, ref: GitRef.Symbolic): Flow<Oid?> = flow {
  val (sender, receiver) = channels<Oid?>()
  resolveReference(repo, ref, sender)
  emitAll(receiver)
}.conflate()


/**
 * Not conflated, so every author is delivered.
 */
fun VcsApi.authors(repo: ProtocolPath): Flow<VcsAuthor?> = flow {
  val (sender, receiver) = channels<VcsAuthor?>()
  authors(repo, sender)
  emitAll(receiver)
}

fun VcsApi.commitsDiff(repo: ProtocolPath, oldCommit: Oid?, newCommit: Oid?): Flow<VcsDiffDelta> = flow {
  val (sender, receiver) = channels<VcsDiffDelta>()
  // consume cancels the receiver if commitsDiff throws before emitAll takes over.
  receiver.consume {
    commitsDiff(repo, oldCommit, newCommit, sender)
    emitAll(receiver)
  }
}
