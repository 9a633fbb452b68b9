package fleet.util

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext

/**
 * Sends [element] even from a cancelled coroutine; false when the channel is closed.
 */
suspend fun <T> SendChannel<T>.trySendSuspending(element: T): Boolean =
  withContext(NonCancellable) { runCatching { send(element) }.isSuccess }
