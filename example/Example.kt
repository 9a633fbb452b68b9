/*
 * Runs one command through the exec API, prints its exit code and each line of its output, then
 * looks for a git repository enclosing the working folder and prints that repository's HEAD.
 */
package example

import fleet.api.ProtocolPath
import fleet.api.discoverRepositoryUp
import fleet.api.execute
import fleet.api.lines
import fleet.api.resolveHead
import fleet.rpc.Blob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import standin.LocalExecApi
import standin.LocalGitApi

/** Runs the command given in the arguments, then tells the HEAD of the repository around this folder. */
fun main(args: Array<String>) = runBlocking {
  // args.first() throws when no arguments are given; the remaining arguments go to the command.
  val result = LocalExecApi.execute(args.first(), args.drop(1))
  println("exit code: ${result.exit_code}")
  // The whole stdout is wrapped in a single Blob so that lines() can split it, and each line is
  // printed after "| ".
  flowOf(Blob(result.out.toByteArray())).lines().collect { println("| $it") }
  // firstOrNull gives null outside any repository, so the HEAD line then prints null.
  val repository = LocalGitApi.discoverRepositoryUp(ProtocolPath(System.getProperty("user.dir"))).firstOrNull()
  println("HEAD: ${repository?.let { LocalGitApi.resolveHead(it.path).first() }}")
}
