/*
 * Base FsApi that rejects every write operation it overrides: each one throws
 * UnsupportedOperationException through unsupported, naming the runtime subclass and the path
 * being written.
 */
package fleet.api

import fleet.rpc.Blob
import fleet.util.channels.use
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

abstract class ReadonlyFsApi : FsApi {

  override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> {
    unsupported(path)
  }

  override suspend fun delete(path: ProtocolPath): RpcResult<Unit, IOError> {
    unsupported(path)
  }

  override suspend fun moveFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> {
    // Move and copy report the target path, not the source, in the exception message.
    unsupported(target)
  }

  override suspend fun copyFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> {
    unsupported(target)
  }

  override suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> {
    unsupported(target)
  }

  override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> {
    unsupported(path)
  }

  override suspend fun writeFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>,
    expectedHash: Blob?,
    openMode: OpenMode,
    completion: SendChannel<RpcResult<Blob, IOError>>,
  ) {
    // Here the throw happens inside completion.use, while createFile throws without touching its
    // completion channel.
    completion.use {
      unsupported(path)
    }
  }

  override suspend fun createFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>?,
    completion: SendChannel<RpcResult<Unit, IOError>>,
  ) {
    unsupported(path)
  }

  /**
   * Returning Nothing lets overrides with RpcResult return types compile with no return statement;
   * javaClass.simpleName gives the concrete subclass name.
   */
  private fun unsupported(writePath: ProtocolPath): Nothing {
    throw UnsupportedOperationException("${javaClass.simpleName} is a read-only file system, consider treating it another way. write path=$writePath")
  }
}
