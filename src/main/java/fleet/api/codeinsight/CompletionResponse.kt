/*
 * Bundles one completion answer: a session id, the replacement start position, and items delivered
 * as a stream.
 */
package fleet.api.codeinsight

import fleet.api.SourcePosition
import fleet.rpc.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The item Flow relies on FlowSerializer, as kotlinx.serialization has no built-in Flow
 * serializer.
 */
@Serializable
data class CompletionResponse(
  val sessionId: UID,
  val replacementOffset: SourcePosition,
  @Serializable(with = FlowSerializer::class)
  val completionItems: Flow<CompletionItem>
)
