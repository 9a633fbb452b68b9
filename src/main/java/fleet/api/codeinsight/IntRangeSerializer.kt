/*
 * Lets an IntRange travel as a single JSON string instead of as an object.
 */
package fleet.api.codeinsight

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a range as "first..last". */
object IntRangeSerializer : KSerializer<IntRange> {
  override val descriptor = PrimitiveSerialDescriptor("IntRange", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: IntRange) = encoder.encodeString("${value.first}..${value.last}")

  /**
   * Splitting on "..": "-5..5" gives -5 and 5, and an empty range such as 10..0 comes back
   * unchanged; a string with no ".." fails in the destructuring.
   */
  override fun deserialize(decoder: Decoder): IntRange = decoder.decodeString().split("..").let { (first, last) -> first.toInt()..last.toInt() }
}
