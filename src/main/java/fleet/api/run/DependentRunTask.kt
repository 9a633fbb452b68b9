/*
 * Wraps a run task and the master tasks a supplier returns into one task of kind "dependent"; the
 * single-master form delegates to the list form.
 */
package fleet.api.run

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

private const val META_KEY = "DependencyExpanded"

suspend fun createDependentListRunTask(runTask: RunTask, metaKey: String = META_KEY, masterTasksSupplier: suspend (RunTask) -> List<RunTask?>): RunTask {
  // Any value under metaKey, such as the "yes" set on the inner copy below, means the task is
  // already wrapped, so it is returned unchanged.
  if (runTask.meta[metaKey] != null)
    return runTask
  else {
    val masterTasks = masterTasksSupplier(runTask).filterNotNull()
    // Null masters are dropped first, so with none left no wrapper is built.
    return if (masterTasks.isEmpty()) {
      runTask
    }
    else {
      RunTask(
        title = runTask.title,
        kind = "dependent",
        workingDir = runTask.workingDir,
        typeSpecificData = Json.encodeToJsonElement(
          DependentRunTask(runTask = runTask.copy(meta = runTask.meta + (metaKey to "yes")), runTasks = masterTasks)
        )
      )
    }
  }
}

suspend fun createDependentRunTask(runTask: RunTask, metaKey: String = META_KEY, masterTaskSupplier: suspend (RunTask) -> RunTask): RunTask {
  return createDependentListRunTask(runTask, metaKey) { task -> listOf(masterTaskSupplier(task)) }
}
