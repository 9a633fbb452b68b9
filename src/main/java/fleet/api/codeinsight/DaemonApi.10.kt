package fleet.api.codeinsight

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {

  /**
   * Implementations must be registered in a SerializersModule before they can be serialized.
   */
  @Polymorphic
  interface CodeVisionElementData

  @Serializable
  sealed class Highlight {

    @Serializable
    data class CodeVisionInfo(
      override val id: Long,
      override val startOffset: Int,
      override val endOffset: Int,
      val codeVisionElementData: List<CodeVisionElementData>
    ) : Highlight()
  }

  /**
   * Encoded by constant name, so renaming a constant changes the serialized form.
   */
  @Serializable
  enum class Severity {
    ERROR,
    WARNING,
    DEPRECATED,
    INFO,
    OTHER
  }
}
