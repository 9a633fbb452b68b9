/*
 * Defines the serializable RPC contract between an editor and the code-insight daemon that
 * highlights a document identified by a UID. The client pushes settings and visible ranges,
 * subscribes to status, and polls for markup novelty. Each novelty streams batches of added and
 * removed highlights tagged with a document timestamp. Quick fixes are described by name and
 * stamp. Applying one returns a diff, a navigation target and dialogs, and the same DialogInfo
 * type is accepted as preselected dialogs. The file-level annotation lets IntRange fields, such as
 * Lines.visible, be serialized.
 */
@file:UseSerializers(IntRangeSerializer::class)

package fleet.api.codeinsight

import andel.text.TextRange
import fleet.api.Location
import fleet.api.SourceLocation
import fleet.rpc.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

interface DaemonApi: CodeInsightApi {
  suspend fun updateDaemonSettings(documentId: UID, daemonSettings: DaemonSettings, visibleTextRanges: List<TextRange>)

  suspend fun subscribeToDaemon(documentId: UID): Flow<DaemonStatus>

  /**
   * Both the highlighter stamp and the preselected dialogs may be null, and a QuickFix carries its
   * own optional stamp as well.
   */
  suspend fun applyQuickFix(documentId: UID, highlighterStamp: Long?, quickFix: QuickFix, preselectedDialogs: List<DialogInfo>?): QuickFixResponse

  suspend fun getAvailableIntentions(documentId: UID, offset: Int): List<QuickFix>

  suspend fun highlightIdentifier(cursorLocation: SourceLocation): List<IdentifierHighlight>

  /**
   * The caller passes the novelty id it last received, plus an optional priority range, and gets
   * back a MarkupNovelty carrying a new id.
   */
  suspend fun getMarkupNovelty(
    documentId: UID,
    lastSeenNoveltyId: Long,
    priorityRange: TextRange?
  ): MarkupNovelty

  @Serializable
  data class MarkupNovelty(
    val noveltyId: Long,
    val markupBatches: @Serializable(with = FlowSerializer::class) Flow<HighlightBatch>,
    val finished: Boolean,
    val invalidateOldMarkup: Boolean,
  )

  @Serializable
  data class HighlightBatch(val added: List<Highlight>, val removed: List<RemovedHighlight>, val documentTimestamp: Long)

  @Serializable
  data class QuickFix(val name: String, val tooltip: String?, val highlighterStamp: Long? = null, val response: QuickFixResponse? = null)

  @Serializable
  public data class DialogInfo(
    public val message: String?,
    public val title: String?,
    public val settings: List<DialogSetting>,
  )

  @Serializable
  public sealed class DialogSetting {
    public abstract val name: String?

    /**
     * Subclasses narrow this type: Boolean for Checkbox, String for TextField, Int for SideChoice,
     * Set<Int> for MainChoice.
     */
    public abstract val value: Any

    /**
     * Each subclass implements this with its data-class copy, so the receiver is left unchanged
     * and only the name differs in the result.
     */
    public abstract fun withName(name: String): DialogSetting

    @Serializable
    public data class Checkbox(override val name: String?, override val value: Boolean) : DialogSetting() {
      override fun withName(name: String): DialogSetting = copy(name = name)
    }

    @Serializable
    data class TextField(override val name: String?, override val value: String) : DialogSetting() {
      override fun withName(name: String) = copy(name = name)

      companion object
    }

    @Serializable
    data class SideChoice(override val name: String?, override val value: Int, val choiceNames: List<String>) : DialogSetting() {
      override fun withName(name: String) = copy(name = name)

      companion object
    }

    @Serializable
    data class MainChoice(
      override val name: String?,
      override val value: Set<Int>,
      val choiceNames: List<String>,
      val allowsMultiple: Boolean,
    ) : DialogSetting() {
      /**
       * This builds a single-selection choice: for example, MainChoice("x", 2, names) yields value
       * setOf(2) with allowsMultiple false.
       */
      constructor(name: String?, value: Int, choiceNames: List<String>) : this(name, setOf(value), choiceNames, false)

      override fun withName(name: String): DialogSetting = copy(name = name)
    }
  }

  @Serializable
  data class EditorHint(val text: String, val isError: Boolean)

  @Serializable
  data class QuickFixResponse(
    val diff: GlobalDiff,
    val navigationTarget: Location,
    val dialogs: List<DialogInfo>,
    val hint: EditorHint?,
    val snippet: PlacementSnippet?,
  )

  @Serializable
  enum class IdentifierHighlightKind {
    READ, WRITE, TEXT
  }

  @Serializable
  data class RemovedHighlight(val id: Long, val removedId: Long)

  @Serializable
  data class IdentifierHighlight(val sourceLocation: SourceLocation, val kind: IdentifierHighlightKind)

  /**
   * Being polymorphic, each concrete implementation must be registered with the serializers module
   * before it can cross the wire.
   */
  @Polymorphic
  interface CodeVisionElementData

  @Serializable
  sealed class Highlight {
    abstract val id: Long
    abstract val startOffset: Int
    abstract val endOffset: Int

    @Serializable
    data class CodeVisionInfo(
      override val id: Long,
      override val startOffset: Int,
      override val endOffset: Int,
      val codeVisionElementData: List<CodeVisionElementData>
    ) : Highlight()

    @Serializable
    data class SemanticHighlight(
      override val id: Long,
      override val startOffset: Int,
      override val endOffset: Int,
      val textAttributeKey: String,
      val modifiers: List<String>,
    ) : Highlight()

    @Serializable
    data class Markup(
      override val id: Long,
      override val startOffset: Int,
      override val endOffset: Int,
      val severity: Severity,
      val textAttributeKey: String,
      val tooltip: String? = null,
      val description: String? = null,
      val quickFixes: List<QuickFix>? = null,
    ) : Highlight() {

      /**
       * For example, an ERROR markup spanning 3 to 8 with a null description and key K renders as
       * "ERROR[3, 8]  K ". The null description becomes empty, leaving two spaces.
       */
      override fun toString(): String {
        val sb = StringBuilder()
        sb.append(severity)
        sb.append('[')
        sb.append(startOffset)
        sb.append(", ")
        sb.append(endOffset)
        sb.append("] ")
        sb.append(description ?: "")
        sb.append(' ')
        sb.append(textAttributeKey)
        sb.append(' ')
        return sb.toString()
      }
    }
  }

  @Serializable
  data class Line(val startOffset: Int, val endOffset: Int, val highlights: List<Highlight?>)

  @Serializable
  data class Lines(
    val id: Long,
    val visible: IntRange,
    val lines: List<Line>,
    val totalErrors: Int = 0,
    val totalWarnings: Int = 0,
  ) {
    /**
     * The range starts at visible.first and ends one past the last line's endOffset. For visible
     * 10..50 with a last line ending at 80, this gives 10..81. With no lines the end is 0, so
     * 10..50 gives the empty range 10..0.
     */
    val range: IntRange get() = visible.first..(lines.lastOrNull()?.endOffset?.plus(1) ?: 0)

    companion object {
      // This builds an instance with no lines and the default zero error and warning counts, so
      // its range ends at 0.
      fun Lines(id: Long, visible: IntRange) = Lines(id, visible, listOf())
    }
  }

  @Serializable
  enum class Severity {
    ERROR, WARNING, WEAK_WARNING, GENERIC_SERVER_ERROR_OR_WARNING,
    DEPRECATED,
    INFO,
    OTHER
  }

  // Settings for the daemon; every flag is on by default.
  @Serializable
  data class DaemonSettings(
    val enableUsages: Boolean = true,
    val enableSub: Boolean = true,
    val enableSuper: Boolean = true,
  )
}
