/*
 * Runs real shell commands through the local exec API. The one-shot execute call is checked for
 * output, exit code, working folder, timeout and cancellation, using the pid file of a sleeping
 * shell to confirm that the process is gone. The environment check fakes a Windows host by
 * delegation, and the last test drives a live process through its stdin, stdout, stderr and
 * control channels.
 */
package fleet.api

import fleet.exec.ExecApiProcess
import fleet.rpc.Blob
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.LocalExecApi

class ExecTest {
  @Test
  fun `execute answers output, errors and exit code`() = runBlocking {
    val result = LocalExecApi.execute("sh", listOf("-c", "echo out; echo err >&2; exit 3"))
    assertEquals(ExecutionResult("out\n", "err\n", 3), result)
    // The test expects pwd to print the canonical form of the temporary folder.
    val dir = createTempDirectory().toFile().canonicalFile
    assertEquals("$dir\n", LocalExecApi.execute("pwd", emptyList(), workingDir = dir.path).out)
  }

  /**
   * $$ is the shell's pid, and exec makes sleep replace the shell under that same pid, so the file
   * names the process that has to be killed.
   */
  private fun sleeper() = File.createTempFile("pid", ".txt").let { it to listOf("-c", "echo $$ > $it; exec sleep 30") }

  /**
   * Passes at once if the pid no longer exists; otherwise it waits up to 2 seconds for the process
   * to exit and fails with a timeout.
   */
  private fun assertKilled(pidFile: File) = ProcessHandle.of(pidFile.readText().trim().toLong()).ifPresent { it.onExit().get(2, TimeUnit.SECONDS) }

  @Test
  fun `a command that outlives the timeout or is cancelled is killed`() = runBlocking {
    val (pidFile, arguments) = sleeper()
    // On timeout, execute answers with empty output, "<Timeout>" as the error text and exit code
    // 124.
    assertEquals(ExecutionResult("", "<Timeout>", 124), LocalExecApi.execute("sh", arguments, timeout = 500.milliseconds))
    assertKilled(pidFile)
    val (cancelledPidFile, cancelledArguments) = sleeper()
    val job = launch { LocalExecApi.execute("sh", cancelledArguments, timeout = 30.seconds) }
    // Waits until the shell has written its pid, so the cancellation hits a process that has
    // actually started.
    while (cancelledPidFile.length() == 0L) delay(50)
    job.cancelAndJoin()
    assertKilled(cancelledPidFile)
  }

  @Test
  fun `environment names ignore case on Windows only`() = runBlocking {
    val here = LocalExecApi.getEnvironment()
    assertEquals(System.getenv("PATH"), here["PATH"])
    // Assumes a host other than Windows, where a name with different case is not found.
    assertNull(here["path"])
    // Delegates everything to LocalExecApi but reports Windows with a Path variable, which
    // getEnvironment then answers under PATH.
    val windows = object : ExecApi by LocalExecApi {
      override suspend fun getEnvironmentInternal() = Os.Windows to mapOf("Path" to "C:\\bin")
    }
    assertEquals("C:\\bin", windows.getEnvironment()["PATH"])
  }

  /**
   * exec suspends, so the callback that ExecApiProcess hands the four channels runs it inside
   * runBlocking.
   */
  private fun start(script: String) = ExecApiProcess.execute { stdin, control, stdout, stderr ->
    runBlocking { LocalExecApi.exec("sh", listOf("-c", script), ".", EnvironmentOpts.Inherit, stdin, control, stdout, stderr, null) }
  }

  @Test
  fun `a live process is driven through its channels`() = runBlocking {
    val process = start("cat; echo err >&2; exit 5")
    process.stdin.send(Blob("hello".toByteArray()))
    // Closing stdin gives cat its end of input; without that, cat would never exit and
    // readAllBytes would wait forever.
    process.stdin.close()
    assertEquals("hello", process.stdout.readAllBytes().decodeToString())
    assertEquals("err\n", process.stderr.readAllBytes().decodeToString())
    assertEquals(ExitStatus(5), process.waitFor())
    assertFalse(process.isRunning)

    val sleeping = start("exec sleep 30")
    assertTrue(sleeping.isRunning)
    sleeping.destroy()
    assertFalse(sleeping.isRunning)
    // A second destroy on a process that has already ended must return within 100 ms.
    withTimeout(100) { sleeping.destroy() }

    val closed = start("exec sleep 30")
    closed.close()
    // 137 is 128 plus signal 9, the exit code of a process ended by SIGKILL, which is how close
    // ends this one.
    assertEquals(137, closed.toBlocking().waitFor().exitCode)
  }
}
