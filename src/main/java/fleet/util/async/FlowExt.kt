/*
 * Folds bursts of values or awaits a non-null one: conflateReduce buffers upstream without limit
 * and, whenever downstream is free, merges everything waiting with f into one emission.
 */
package fleet.util.async

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn

fun <T> Flow<T>.conflateReduce(f: (T, T) -> T): Flow<T> {
  return flow {
    coroutineScope {
      // upstream is collected eagerly; every emission folds all values buffered since the previous one
      val upstream = this@conflateReduce.buffer(Channel.UNLIMITED).produceIn(this)
      while (true) {
        val head = upstream.receiveCatching()
        // A closed channel rethrows an upstream failure; a normal close ends the flow.
        if (head.isClosed) {
          head.exceptionOrNull()?.let { throw it }
          break
        }
        var acc = head.getOrThrow()
        while (true) {
          val next = upstream.tryReceive()
          // Stops once the buffer is empty, so buffered 1, 2, 3 with summing f emit 6.
          if (!next.isSuccess) break
          acc = f(acc, next.getOrThrow())
        }
        emit(acc)
      }
    }
  }
}

suspend fun <T: Any> Flow<T?>.firstNotNull(): T {
  // Suspends until a non-null value arrives.
  return checkNotNull(first { it != null })
}
