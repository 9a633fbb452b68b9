/*
 * Bundles a send channel and a receive channel of one element type into a single serializable
 * value.
 */
package fleet.api

import fleet.rpc.ReceiveChannelSerializer
import fleet.rpc.SendChannelSerializer
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

/**
 * Each field is encoded by its own channel serializer.
 */
@Serializable
data class Socket<T>(
    val sender: @Serializable(with = SendChannelSerializer::class) SendChannel<T>,
    val receiver: @Serializable(with = ReceiveChannelSerializer::class) ReceiveChannel<T>
)
