// Stand-in for the workspace's exec service: runs each command as a real process of this machine.
package standin

import fleet.api.EnvironmentOpts
import fleet.api.ExecApi
import fleet.api.ExitStatus
import fleet.api.Os
import fleet.api.ProcessCommand
import fleet.api.SpawnedProcess
import fleet.api.writeAll
import fleet.rpc.Blob
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

object LocalExecApi : ExecApi {
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  override suspend fun getEnvironmentInternal(): Pair<Os, Map<String, String>> {
    val name = System.getProperty("os.name")
    val os = when {
      name.startsWith("Windows") -> Os.Windows
      name.startsWith("Mac") -> Os.Mac
      name.startsWith("Linux") -> Os.Linux
      else -> Os.Other
    }
    return os to System.getenv()
  }

  override suspend fun exec(
    executable: String,
    arguments: List<String>,
    workingDir: String,
    environment: EnvironmentOpts,
    stdin: ReceiveChannel<Blob>?,
    control: ReceiveChannel<ProcessCommand>,
    stdout: SendChannel<Blob>,
    stderr: SendChannel<Blob>,
    processName: String?,
  ): SpawnedProcess {
    // EnvironmentOpts.Inherit: the process gets this one's environment, as ProcessBuilder gives it.
    val process = ProcessBuilder(listOf(executable) + arguments).directory(File(workingDir)).start()
    if (stdin == null) process.outputStream.close()
    else scope.launch {
      runCatching {
        process.outputStream.use { processStdin ->
          for (blob in stdin) {
            processStdin.write(blob.bytes)
            processStdin.flush()
          }
        }
      }
    }
    scope.launch { stdout.writeAll(process.inputStream) }
    scope.launch { stderr.writeAll(process.errorStream) }
    scope.launch {
      for (command in control) when (command) {
        ProcessCommand.Kill -> {
          process.descendants().forEach { it.destroyForcibly() }
          process.destroyForcibly()
        }
      }
    }
    val exitCode = scope.async {
      ExitStatus(runInterruptible { process.waitFor() }).also { control.cancel() }
    }
    return SpawnedProcess(process.pid().toInt(), exitCode)
  }
}
