package fleet.api.codeinsight

import andel.text.TextRange
import fleet.api.SourceLocation
import fleet.rpc.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface DaemonApi: CodeInsightApi {
  suspend fun updateDaemonSettings(documentId: UID, daemonSettings: DaemonSettings, visibleTextRanges: List<TextRange>)

  suspend fun subscribeToDaemon(documentId: UID): Flow<DaemonStatus>

  suspend fun applyQuickFix(documentId: UID, highlighterStamp: Long?, quickFix: QuickFix, preselectedDialogs: List<DialogInfo>?): QuickFixResponse

  suspend fun getAvailableIntentions(documentId: UID, offset: Int): List<QuickFix>

  suspend fun highlightIdentifier(cursorLocation: SourceLocation): List<IdentifierHighlight>

  /**
   * priorityRange may be null, so callers need not name any range.
   */
  suspend fun getMarkupNovelty(
    documentId: UID,
    lastSeenNoveltyId: Long,
    priorityRange: TextRange?
  ): MarkupNovelty

  /**
   * kotlinx.serialization has no built-in serializer for a Flow, so markupBatches needs
   * FlowSerializer to be carried through the RPC layer.
   */
  @Serializable
  data class MarkupNovelty(
    val noveltyId: Long,
    val markupBatches: @Serializable(with = FlowSerializer::class) Flow<HighlightBatch>,
    val finished: Boolean,
    val invalidateOldMarkup: Boolean,
  )
}
