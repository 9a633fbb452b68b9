/*
 * Holds a process id and a deferred exit status, both serializable, so the status can be awaited
 * later.
 */
package fleet.api

import fleet.rpc.DeferredSerializer
import kotlinx.coroutines.Deferred
import kotlinx.serialization.Serializable

@Serializable
class SpawnedProcess(val pid: Int, val exitCode: @Serializable(with = DeferredSerializer::class) Deferred<ExitStatus>) {

}
