package fleet.api

import fleet.util.channels.channels
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Adapts the channel-based discovery calls into flows: each collection makes a fresh channel pair,
 * awaits the API call with the send end, then emits everything received.
 */
suspend fun GitStatusApi.discoverRepositoryUp(path: ProtocolPath) = flow<Repository> {
  channels<Repository>().let { (send, receive) ->
    discoverRepositoryUp(path, send)
    emitAll(receive)
  }
}

suspend fun GitStatusApi.discoverRepositories(path: ProtocolPath) = flow<List<Repository>> {
  channels<List<Repository>>().let { (send, receive) ->
    discoverRepositories(path, send)
    emitAll(receive)
  }
}
