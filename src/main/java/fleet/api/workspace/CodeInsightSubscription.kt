/*
 * Serializable payload of documents, editors, a per-UID vector clock and a transaction flow
 * encoded through FlowSerializer.
 */
package fleet.api.workspace

import fleet.rpc.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightSubscription(
  val documents: List<CodeInsightDocument>,
  val editors: List<CodeInsightEditor>,
  val vectorClock: Map<UID, Long>,
  @Serializable(FlowSerializer::class)
  val txs: Flow<CodeInsightTransaction>,
)
