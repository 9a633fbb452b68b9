/*
 * Wraps a process handle for code outside coroutines, where each call blocks the current thread
 * with runBlocking until the suspending call returns.
 */
package fleet.exec

import fleet.api.ExitStatus
import kotlinx.coroutines.runBlocking

/** The blocking twin of [ExecApiProcess]' suspending calls. */
class BlockingExecApiProcess(private val process: ExecApiProcess) {
  fun waitFor(): ExitStatus = runBlocking { process.waitFor() }

  fun destroy(wait: Boolean = true) = runBlocking { process.destroy(wait) }
}
