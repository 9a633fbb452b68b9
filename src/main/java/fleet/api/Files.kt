/*
 * Defines the path and location values shared by the file-system service, along with the FsApi
 * calls that change files. A ProtocolPath holds only segments, so every navigation step is list
 * arithmetic on them. FileAddress pairs such a path with the id of the file system it lives on.
 * The write calls report failure as RpcResult values, and the streaming calls take bytes from one
 * channel and report completion on another.
 */
package fleet.api

import fleet.rpc.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

/**
 * An absolute path, held as its segments and written with '/'.
 */
@Serializable
data class ProtocolPath(val components: List<String>) {
  /**
   * Empty segments are dropped, so "/a//b/" and "a/b" both give [a, b] and "/" gives no segments;
   * every path is therefore treated as absolute.
   */
  constructor(path: String) : this(path.split('/').filter { it.isNotEmpty() })

  /**
   * The root has no segments, so its name is the empty string.
   */
  val name: String get() = components.lastOrNull() ?: ""

  /**
   * This is null only at the root; the parent of /a is the root.
   */
  fun parent(): ProtocolPath? = if (components.isEmpty()) null else ProtocolPath(components.dropLast(1))

  /**
   * Names are appended without any check, so a child can follow a file name as well as a folder.
   */
  fun child(vararg names: String): ProtocolPath = ProtocolPath(components + names)

  /**
   * The relative string goes through the same splitting, so a leading '/' in it changes nothing.
   */
  fun resolveChild(relativePath: String): ProtocolPath = ProtocolPath(components + ProtocolPath(relativePath).components)

  /**
   * Comparison is by whole segments: /a/bc does not start with /a/b, and every path starts with
   * the root.
   */
  fun startsWith(other: ProtocolPath): Boolean =
    components.size >= other.components.size && components.subList(0, other.components.size) == other.components

  /** The segments that lead from [base] to this path; empty when this path is not below [base]. */
  fun relativeSegmentsTo(base: ProtocolPath): List<String> =
    if (startsWith(base)) components.drop(base.components.size) else emptyList()

  /**
   * The result always begins with '/', so the root prints as "/" and [a, b] prints as "/a/b".
   */
  override fun toString(): String = components.joinToString("/", prefix = "/")
}

@Serializable
data class FileAddress(val fsdId: String, val path: ProtocolPath)

@Serializable
data class SourcePosition(val line: Int, val column: Int)

@Serializable
data class SourceLocation(val file: FileAddress, val position: SourcePosition)

@Serializable
data class Location(val file: FileAddress, val offset: Int)

enum class OpenMode { Write, Append }

interface FsApi {
  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun delete(path: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun moveFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun copyFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError>
  suspend fun writeFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>,
    expectedHash: Blob?,
    openMode: OpenMode,
    completion: SendChannel<RpcResult<Blob, IOError>>,
  )
  suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>)
}
