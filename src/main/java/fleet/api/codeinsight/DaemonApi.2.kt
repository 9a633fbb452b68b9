package fleet.api.codeinsight

import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
  @Serializable
  data class HighlightBatch(val added: List<Highlight>, val removed: List<RemovedHighlight>, val documentTimestamp: Long)

  /**
   * Stamp and response default to null, so decoding accepts their absence.
   */
  @Serializable
  data class QuickFix(val name: String, val highlighterStamp: Long? = null, val response: QuickFixResponse? = null)
}
