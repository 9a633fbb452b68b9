/*
 * Checks FileAddress navigation by whole segments, the choice of root for relative components, and
 * that a read-only file system rejects every write. The last test lists each write call together
 * with the path its error should name, and runs them all through one loop.
 */
package fleet.api

import fleet.rpc.Blob
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

class FilesTest {
  /**
   * Every address lives on file system "fs" unless another id is given.
   */
  private fun address(path: String, fsdId: String = "fs") = FileAddress(fsdId, ProtocolPath(path))

  @Test
  fun `file addresses navigate by whole segments`() {
    val file = address("/a/b/c.txt")
    assertEquals("c.txt", file.name)
    assertEquals("txt", file.extension)
    // A name without a dot is its own extension.
    assertEquals("README", address("/README").extension)
    assertEquals(address("/a/b"), file.parent())
    assertNull(address("/").parent())
    // parents runs from the nearest folder up to and including the root.
    assertEquals(listOf(address("/a/b"), address("/a"), address("/")), file.parents.toList())
    assertEquals(address("/a/b/c.txt/d/e"), file.child("d", "e"))
    assertEquals(address("/a/x/y"), address("/a").resolveChild("x/y"))
    assertTrue(file.startsWith(address("/a/b")))
    assertFalse(address("/a/bc").startsWith(address("/a/b")))
    // The same segments on a different file system id do not count.
    assertFalse(file.startsWith(address("/a", "other")))
  }

  @Test
  fun `relative path components come from the shortest root of the same file system`() {
    val file = address("/a/b/c.txt")
    val roots = listOf(address("/a/b"), address("/", "other"), address("/a"), file)
    // Of the roots on the file's own file system that contain it, /a is the shortest and wins over
    // /a/b; the root on "other" is skipped.
    assertEquals(ProtocolPath("/a") to listOf("b", "c.txt"), file.relativePathComponents(roots))
    // The result is null when no root qualifies: a root equal to the file itself, an unrelated
    // folder and a root on another file system all fail.
    assertNull(file.relativePathComponents(listOf(file, address("/x"), address("/", "other"))))
  }

  /**
   * Overrides nothing, so every write comes from ReadonlyFsApi's defaults.
   */
  class TestFs : ReadonlyFsApi()

  @Test
  fun `a read-only file system refuses every write`() = runBlocking {
    val fs = TestFs()
    val source = ProtocolPath("/src")
    val target = ProtocolPath("/dst")
    val writes = listOf<Pair<ProtocolPath, suspend () -> Unit>>(
      source to { fs.createDirectoryAll(source) },
      source to { fs.delete(source) },
      target to { fs.moveFile(source, target) },
      target to { fs.copyFile(source, target) },
      target to { fs.copyDirectory(source, target) },
      source to { fs.setExecutable(source, true) },
      source to { fs.createFile(source, null, Channel()) },
    )
    for ((path, write) in writes) {
      val error = assertFailsWith<UnsupportedOperationException> { write() }
      // The message starts with the class name and ends with the path; moves and copies name the
      // target, while the other calls name the source.
      assertTrue(error.message!!.startsWith("TestFs ") && error.message!!.endsWith("path=$path"), error.message)
    }
    val completion = Channel<RpcResult<Blob, IOError>>()
    assertFailsWith<UnsupportedOperationException> { fs.writeFile(source, Channel(), null, OpenMode.Write, completion) }
    /**
     * Even though writeFile throws, the completion channel has already been closed, so a waiting
     * reader is released.
     */
    assertTrue(completion.isClosedForSend)
  }
}
