/*
 * Small channel helpers: one unlimited channel handed out as its two ends, and scoped closing of a
 * send channel.
 */
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** Both ends of one unlimited channel. */
fun <T> channels(): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>(Channel.UNLIMITED).let { it to it }

/** Runs [block], then closes the channel, also when [block] throws. */
inline fun <T, R> SendChannel<T>.use(block: (SendChannel<T>) -> R): R {
  try {
    return block(this)
  }
  finally {
    // close runs before any exception from block propagates, so receivers see the end of the
    // stream in both cases.
    close()
  }
}
