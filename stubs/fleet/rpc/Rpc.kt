// Stand-in for the RPC library: a byte frame, and serializers that carry live flows, deferreds
// and channels over an in-process connection. Encoding puts the object in a process-wide table
// and writes its handle; decoding takes it out again.
package fleet.rpc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class Blob(val bytes: ByteArray)

private val liveObjects = ConcurrentHashMap<Long, Any>()
private val nextHandle = AtomicLong()

abstract class LiveObjectSerializer<T : Any>(name: String) : KSerializer<T> {
  override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.LONG)

  override fun serialize(encoder: Encoder, value: T) =
    encoder.encodeLong(nextHandle.incrementAndGet().also { liveObjects[it] = value })

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(decoder: Decoder): T = decoder.decodeLong().let {
    liveObjects.remove(it) ?: throw IllegalStateException("no live object with handle $it")
  } as T
}

class FlowSerializer<T>(element: KSerializer<T>) : LiveObjectSerializer<Flow<T>>("fleet.rpc.Flow")

class DeferredSerializer<T>(element: KSerializer<T>) : LiveObjectSerializer<Deferred<T>>("fleet.rpc.Deferred")

class SendChannelSerializer<T>(element: KSerializer<T>) : LiveObjectSerializer<SendChannel<T>>("fleet.rpc.SendChannel")

class ReceiveChannelSerializer<T>(element: KSerializer<T>) : LiveObjectSerializer<ReceiveChannel<T>>("fleet.rpc.ReceiveChannel")
