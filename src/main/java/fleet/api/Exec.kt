/*
 * Declares the process service. A host reports its OS together with its environment, and exec
 * starts a process whose stdin, stdout, stderr and kill commands all travel as channel messages,
 * answering with a SpawnedProcess.
 */
package fleet.api

import fleet.rpc.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

/**
 * Runs processes on a workspace machine. Their streams and control travel over the given channels.
 */
interface ExecApi {
  /**
   * This is the raw environment paired with the host OS; the tests show that getEnvironment builds
   * on it and matches names case-insensitively only when the OS is Windows.
   */
  suspend fun getEnvironmentInternal(): Pair<Os, Map<String, String>>

  suspend fun exec(
    executable: String,
    arguments: List<String>,
    workingDir: String,
    environment: EnvironmentOpts,
    stdin: ReceiveChannel<Blob>?,
    control: ReceiveChannel<ProcessCommand>,
    stdout: SendChannel<Blob>,
    stderr: SendChannel<Blob>,
    processName: String?,
  ): SpawnedProcess
}

enum class Os { Windows, Mac, Linux, Other }

enum class EnvironmentOpts { Inherit }

enum class ProcessCommand { Kill }

data class ExecutionResult(val out: String, val err: String, val exit_code: Int)

@Serializable
data class ExitStatus(val exitCode: Int)
