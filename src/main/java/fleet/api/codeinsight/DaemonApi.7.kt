package fleet.api.codeinsight

import fleet.api.SourceLocation
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
  @Serializable
  data class RemovedHighlight(val id: Long, val removedId: Long)

  @Serializable
  sealed class Highlight {
    abstract val id: Long
    abstract val startOffset: Int
    abstract val endOffset: Int
  }
  @Serializable
  data class IdentifierHighlight(val sourceLocation: SourceLocation, val kind: IdentifierHighlightKind)

  /**
   * Implementations must be registered in a SerializersModule, or encoding and decoding fail at
   * runtime.
   */
  @Polymorphic
  interface CodeVisionElementData
}
