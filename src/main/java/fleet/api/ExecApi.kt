/*
 * Adds helpers on ExecApi for reading the environment and running a command to completion. execute
 * passes three channels to exec, awaits the exit code, then drains stdout and stderr into UTF-8
 * strings within a timeout. A timeout or a failure while waiting sends Kill on the control channel
 * and returns exit code 124.
 */
@file:UseSerializers(DeferredSerializer::class)

package fleet.api

import fleet.rpc.Blob
import fleet.rpc.DeferredSerializer
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.util.trySendSuspending
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.UseSerializers

private val logger: KLogger by lazy { logger<ExecApi>() }

suspend fun ExecApi.getEnvironment(): Map<String, String> {
  val (os, info) = getEnvironmentInternal()
  // On Windows, lookups ignore case, so get("path") finds "PATH"; keys that differ only in case
  // merge into one entry.
  return when (os) {
    Os.Windows -> info.toSortedMap(String.CASE_INSENSITIVE_ORDER)
    else -> info
  }
}

suspend fun ExecApi.execute(
  executable: String,
  arguments: List<String>,
  workingDir : String? = null,
  timeout: Duration = 5000.milliseconds,
  environment: EnvironmentOpts = EnvironmentOpts.Inherit
): ExecutionResult {
  val out = Channel<Blob>()
  val err = Channel<Blob>()
  val control = Channel<ProcessCommand>()
  // A null workingDir becomes ".".
  val exec = exec(executable, arguments, workingDir ?: ".", environment, null, control, out, err, null)
  val title = "$executable ${arguments.joinToString(" ")}"
  logger.trace { "Running `$title`" }
  try {
    // The async child is awaited outside the timeout block; withTimeout still waits for it to finish.
    return withTimeout(timeout) {
      async {
        try {
          val exitStatus = exec.exitCode.await()
          ExecutionResult(
            out = out.readAllBytes().toString(Charsets.UTF_8),
            err = err.readAllBytes().toString(Charsets.UTF_8),
            exit_code = exitStatus.exitCode
          )
        } catch (e: CancellationException) {
          // This runs when withTimeout cancels the child, but withTimeout still rethrows, so the
          // outer catch decides the returned result.
          logger.warn { "Timeout while running $title due to ${e.localizedMessage}" }
          control.trySendSuspending(ProcessCommand.Kill)
          ExecutionResult("", "<Timeout>", 124)
        }
        catch (e: Throwable) {
          // Other failures also report exit code 124, with the error message placed in err.
          logger.warn { "Timeout while running $title due to ${e.localizedMessage}" }
          control.trySendSuspending(ProcessCommand.Kill)
          ExecutionResult("", e.localizedMessage, 124)
        }
      }
    }.await()
  }
  catch (e: TimeoutCancellationException) {
    // Kill may be sent a second time here after the inner handler has already sent it.
    logger.warn { "Timeout while running $title due to ${e.localizedMessage}" }
    control.trySendSuspending(ProcessCommand.Kill)
    return ExecutionResult("", "<Timeout>", 124)
  }
}
