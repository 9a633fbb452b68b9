package fleet.api.codeinsight

import fleet.api.Location
import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {

  @Serializable
  data class QuickFixResponse(
    val diff: GlobalDiff,
    val navigationTarget: Location,
    val dialogs: List<DialogInfo>,
    val hint: EditorHint?,
    val snippet: PlacementSnippet?,
  )

  /**
   * Serialized by constant name, so renaming a constant changes the encoded form.
   */
  @Serializable
  enum class IdentifierHighlightKind {
    READ, WRITE, TEXT
  }
}
