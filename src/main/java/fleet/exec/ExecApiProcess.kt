package fleet.exec

import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.api.SpawnedProcess
import fleet.rpc.Blob
import fleet.util.trySendSuspending
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Utility class for interacting with processes in terms of kotlin [Blob] streams
 */
class ExecApiProcess(
  val pid: Int,
  stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  control: SendChannel<ProcessCommand>,
  val termination: Deferred<ExitStatus>,
) : AutoCloseable {

  val stdin: SendChannel<Blob> = stdin
  val control: SendChannel<ProcessCommand> = control

  /**
   * A negative pid starts the process as already destroyed, so destroy() on it returns at once
   * without sending Kill or closing any channel.
   */
  private val wasDestroyed: AtomicBoolean = AtomicBoolean(pid < 0)
  suspend fun waitFor(): ExitStatus = termination.await()

  /**
   * Destroys this process and awaits its complete termination. Calling this function inside
   * a [kotlinx.coroutines.withTimeout] or [kotlinx.coroutines.withTimeoutOrNull] block can be
   * used to limit the amount of time this function waits for a process' termination.
   * Additionally, the [wait] flag can be supplied if this orchestration detail is unneeded.
   */
  suspend fun destroy(wait: Boolean = true) {
    // Only the first caller gets past this; repeated or concurrent calls return right away, even
    // before the first one has finished waiting.
    if (!wasDestroyed.compareAndSet(false, true)) return
    // Termination is awaited only when Kill was handed to the control channel and the caller asked
    // to wait.
    if (control.trySendSuspending(ProcessCommand.Kill) && wait) waitFor()
    // Channels are closed only after Kill is sent, because a send on an already closed control
    // channel would fail.
    control.close()
    stdin.close()
    stdout.cancel()
    stderr.cancel()
  }

  val isRunning: Boolean
    get() = termination.isActive

  fun toBlocking(): BlockingExecApiProcess {
    return BlockingExecApiProcess(this)
  }

  /** Destroys this process without waiting for its termination, blocking the calling thread */
  override fun close() {
    // wait = false keeps the blocked thread from also waiting for the process to exit.
    runBlocking { destroy(wait = false) }
  }

  companion object {
    /**
     * Creates the stdin, stdout, stderr and control channels, spawns the process through
     * [executor] and surfaces the channels through the [ExecApiProcess] utility class.
     */
    fun execute(
      executor: (
        stdin: ReceiveChannel<Blob>,
        control: ReceiveChannel<ProcessCommand>,
        stdout: SendChannel<Blob>,
        stderr: SendChannel<Blob>
      ) -> SpawnedProcess
    ): ExecApiProcess {
      val stdout = Channel<Blob>(Channel.BUFFERED)
      val stdin = Channel<Blob>(Channel.BUFFERED)
      val stderr = Channel<Blob>(Channel.BUFFERED)
      val control = Channel<ProcessCommand>(Channel.BUFFERED)

      // The executor gets the opposite ends of the same channels that the returned object exposes.
      val spawned = executor(stdin, control, stdout, stderr)

      return ExecApiProcess(spawned.pid, stdin, stdout, stderr, control, spawned.exitCode)
    }
  }
}
