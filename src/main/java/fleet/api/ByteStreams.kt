/*
 * Converts between sequences of Blob byte frames, carried by coroutine channels or flows, and Java
 * streams, byte arrays and text lines. The readers collect each blob and write its bytes to an
 * OutputStream on the IO dispatcher, and readAllBytes gathers them in memory. The writers read an
 * InputStream in chunks of at most BYTE_STREAM_FRAME_SIZE bytes and send a copy of each chunk. The
 * lines function splits frames at line breaks and carries partial lines across frame boundaries.
 */
package fleet.api

import fleet.rpc.Blob
import fleet.util.channels.use
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow

/**
 * Upper bound, in bytes, on each blob sent by the writeAll functions.
 */
const val BYTE_STREAM_FRAME_SIZE = 16384

suspend fun ReceiveChannel<Blob>.readAllBytes(): ByteArray {
  val os = ByteArrayOutputStream()
  writeTo(os)
  return os.toByteArray()
}

suspend fun ReceiveChannel<Blob>.writeTo(stream: OutputStream) {
  this.consumeAsFlow().writeTo(stream)
}

suspend fun Flow<Blob>.readAllBytes(): ByteArray {
  val os = ByteArrayOutputStream()
  writeTo(os)
  return os.toByteArray()
}

suspend fun Flow<Blob>.writeTo(stream: OutputStream) {
  // Blobs are written in arrival order; runInterruptible lets cancellation interrupt a blocking
  // write.
  collect { blob ->
    runInterruptible(Dispatchers.IO) {
      stream.write(blob.bytes)
    }
  }
}

fun Flow<Blob>.lines(charset: Charset = StandardCharsets.UTF_8) = flow {
  // set after '\r' so that a directly following '\n' is not taken as a second line break
  var consumeLineFeed = false
  var buffer = ArrayList<ByteArray>()
  this@lines.collect { blob ->
    val bytes = blob.bytes
    var start = 0
    for (i in bytes.indices) {
      val b = bytes[i]
      // The flag survives across blobs, so a "\r\n" pair split between two frames still counts as
      // one break.
      if (consumeLineFeed) {
        consumeLineFeed = false
        if (b == '\n'.code.toByte()) {
          start = i + 1
          continue
        }
      }
      // For a blob "a\r\nb", this emits "a", skips the "\n", and keeps "b" until a later break or
      // the end.
      if (b == '\n'.code.toByte() || b == '\r'.code.toByte()) {
        buffer.add(bytes.copyOfRange(start, i))
        emit(bufferToString(charset, buffer))
        buffer = ArrayList()
        consumeLineFeed = b == '\r'.code.toByte()
        start = i + 1
      }
    }
    if (start < bytes.size) {
      buffer.add(bytes.copyOfRange(start, bytes.size))
    }
  }
  // Trailing text without a final break becomes the last line, and empty input emits nothing.
  if(buffer.isNotEmpty()) {
    emit(bufferToString(charset, buffer))
  }
}

private fun bufferToString(charset: Charset, buffer: ArrayList<ByteArray>): String {
  // Fragments are joined before decoding, so a multibyte character split across blobs still
  // decodes whole.
  val capacity = buffer.sumOf { it.size }
  val buf = ByteArrayOutputStream(capacity)
  buffer.forEach { buf.writeBytes(it) }
  return buf.toString(charset)
}

suspend fun SendChannel<Blob>.writeAllBytes(bytes: ByteArray) {
  writeAll(ByteArrayInputStream(bytes))
}

suspend fun SendChannel<Blob>.writeAll(inputStream: InputStream) {
  val buffer = ByteArray(BYTE_STREAM_FRAME_SIZE)
  use {
    while (true) {
      val readBytes = withContext(Dispatchers.IO) { inputStream.read(buffer) }
      if (readBytes > 0) {
        // The copy is needed because the next read reuses the buffer.
        send(Blob(buffer.copyOfRange(0, readBytes)))
      }
      else {
        break
      }
    }
  }
}

@JvmName("writeAllBlobIOError")
suspend fun SendChannel<RpcResult<Blob, IOError>>.writeAll(inputStream: InputStream) {
  val buffer = ByteArray(BYTE_STREAM_FRAME_SIZE)
  use {
    while (true) {
      val readBytes = try {
        withContext(Dispatchers.IO) { inputStream.read(buffer) }
      }
      catch (io: IOException) {
        // A read failure becomes a single failure element, with "io error" when the exception has
        // no message, and then ends the loop.
        send(RpcResult.failure(IOError.Other(io.message ?: "io error")))
        break
      }
      if (readBytes > 0) {
        send(RpcResult.success(Blob(buffer.copyOfRange(0, readBytes))))
      }
      else {
        break
      }
    }
  }
}
