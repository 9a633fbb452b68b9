/*
 * Checks the byte-stream helpers over Blob flows and channels: gathering the bytes into one array
 * or an output stream, splitting them into text lines, cutting a byte array into frames, and
 * copying an InputStream into a result channel that ends with an error when a read fails.
 */
package fleet.api

import fleet.rpc.Blob
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ByteStreamsTest {
  private fun blobs(vararg parts: ByteArray) = flowOf(*parts.map { Blob(it) }.toTypedArray())

  @Test
  fun `blobs gather into bytes from a channel and from a flow`() = runBlocking {
    // Capacity 2 holds both sends, so they finish without a reader and the channel can be closed
    // before readAllBytes drains it.
    val channel = Channel<Blob>(2)
    channel.send(Blob("ab".toByteArray()))
    channel.send(Blob("c".toByteArray()))
    channel.close()
    assertEquals("abc", channel.readAllBytes().decodeToString())
    val out = ByteArrayOutputStream()
    blobs("de".toByteArray(), "f".toByteArray()).writeTo(out)
    assertEquals("def", out.toString())
  }

  @Test
  fun `lines split on every break kind, also across blobs`() = runBlocking {
    val e = "é".toByteArray()
    // The breaks sit at blob edges on purpose. The \r that ends the first blob pairs with the
    // first \n of the second to form one break, and the next \n gives an empty line. The two UTF-8
    // bytes of é are split across blobs yet still decode as one character, and the trailing "last"
    // has no break but still counts as a line.
    val lines = blobs("lf\ncr\rcrlf\r".toByteArray(), "\n\nsplit ".toByteArray() + e[0], byteArrayOf(e[1]) + "\r\nlast".toByteArray()).lines().toList()
    assertEquals(listOf("lf", "cr", "crlf", "", "split é", "last"), lines)
  }

  @Test
  fun `writeAll sends frames of at most the frame size and closes the channel`() = runBlocking {
    val channel = Channel<Blob>(Channel.UNLIMITED)
    // 40000 bytes fill two full frames plus a remainder that fits in one frame, as the expected
    // sizes state.
    val bytes = ByteArray(40000) { it.toByte() }
    channel.writeAllBytes(bytes)
    val frames = channel.toList()
    assertEquals(listOf(BYTE_STREAM_FRAME_SIZE, BYTE_STREAM_FRAME_SIZE, 40000 - 2 * BYTE_STREAM_FRAME_SIZE), frames.map { it.bytes.size })
    assertContentEquals(bytes, frames.flatMap { it.bytes.asList() }.toByteArray())
  }

  @Test
  fun `a failed read ends the result stream with an IOError`() = runBlocking {
    val failing = object : InputStream() {
      // The stream answers the first array read with 2 and throws on the second; read() throws so
      // that only the array form can be the one in use.
      var sent = false
      override fun read() = throw UnsupportedOperationException()
      override fun read(b: ByteArray): Int = if (sent) throw IOException("disk gone") else 2.also { sent = true }
    }
    val channel = Channel<RpcResult<Blob, IOError>>(Channel.UNLIMITED)
    channel.writeAll(failing)
    val results = channel.toList()
    // There is one Success for the 2 bytes, then the Failure carrying the exception message;
    // toList returning at all shows that the channel was closed.
    assertEquals(2, results.size)
    assertTrue(results[0] is RpcResult.Success)
    assertEquals(RpcResult.failure(IOError.Other("disk gone")), results[1])
  }
}
