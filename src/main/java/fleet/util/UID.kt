/*
 * A string id that, as a serializable value class, is encoded as the bare string.
 */
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class UID(val id: String)
