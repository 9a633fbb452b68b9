/*
 * Checks conflateReduce, which folds values with the given function and passes an upstream failure
 * on, and firstNotNull, which returns the first non-null element and throws when none comes.
 */
package fleet.util.async

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class FlowExtTest {
  @Test
  fun `conflateReduce folds what is buffered and rethrows a failure`() = runBlocking<Unit> {
    // Expects a single folded value: 1 + 2 + 3 = 6.
    assertEquals(listOf(6), flowOf(1, 2, 3).conflateReduce { a, b -> a + b }.toList())
    assertFailsWith<IllegalStateException> {
      flow { emit(1); error("upstream failed") }.conflateReduce { a, b -> a + b }.toList()
    }
  }

  @Test
  fun `firstNotNull skips nulls and fails on a flow of none`() = runBlocking<Unit> {
    assertEquals(2, flowOf(null, 2, 3).firstNotNull())
    assertFailsWith<NoSuchElementException> { flowOf<Int?>(null).firstNotNull() }
  }
}
