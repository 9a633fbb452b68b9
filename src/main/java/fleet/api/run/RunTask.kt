/*
 * Describes runnable tasks for JSON. typeSpecificData stays an untyped JSON element that is read
 * according to kind, and meta defaults to empty, so the input may leave it out.
 */
package fleet.api.run

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RunTask(
  val title: String,
  val kind: String,
  val workingDir: String?,
  val typeSpecificData: JsonElement,
  val meta: Map<String, String> = emptyMap(),
)

/** A task that runs once the tasks it depends on have run. */
@Serializable
data class DependentRunTask(val runTask: RunTask, val runTasks: List<RunTask>)
