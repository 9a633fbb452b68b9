/*
 * Serializable find-usages answer: targets and integer-keyed filter strings arrive whole, while
 * usage chunks stream later through a flow encoded by FlowSerializer.
 */
package fleet.api.codeinsight

import fleet.rpc.FlowSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class FindUsagesResult(
  val targets: List<UsagesTargetPresentation>,
  val allFilters: Map<Int, String>,
  @Serializable(with = FlowSerializer::class)
  val usageChunks: Flow<UsageChunk>,
)
