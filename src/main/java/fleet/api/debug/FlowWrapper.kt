/*
 * Wraps one Flow in a serializable class so FlowSerializer can encode the stream.
 */
package fleet.api.debug

import fleet.rpc.FlowSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class FlowWrapper<T>(
  @Serializable(with = FlowSerializer::class)
  val flow: Flow<T>
)
