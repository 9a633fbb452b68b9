/*
 * Checks how a run task is wrapped with the tasks it depends on. With only null masters, the same
 * task object comes back. Otherwise the result keeps the title and working dir and has type
 * "dependent". Its data decodes to a DependentRunTask of the task, marked DependencyExpanded=yes,
 * and the non-null masters.
 */
package fleet.api.run

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class RunTaskTest {
  private fun task(title: String) = RunTask(title, "shell", "/work", JsonPrimitive(title))

  @Test
  fun `masters wrap a task once, in a dependent task`() = runBlocking {
    val task = task("build")
    val master = task("prepare")
    assertSame(task, createDependentListRunTask(task) { listOf(null) })

    val dependent = createDependentRunTask(task) { master }
    assertEquals(RunTask("build", "dependent", "/work", dependent.typeSpecificData), dependent)
    val data = Json.decodeFromJsonElement<DependentRunTask>(dependent.typeSpecificData)
    assertEquals(DependentRunTask(task.copy(meta = mapOf("DependencyExpanded" to "yes")), listOf(master)), data)
    // A task that already carries that mark comes back unwrapped, as the same instance.
    assertSame(data.runTask, createDependentRunTask(data.runTask) { master })

    val listed = createDependentListRunTask(task) { listOf(null, master) }
    assertEquals(listOf(master), Json.decodeFromJsonElement<DependentRunTask>(listed.typeSpecificData).runTasks)
  }
}
