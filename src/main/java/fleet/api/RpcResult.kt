/*
 * Carries either the value of a call or its error. Using Nothing in each subclass lets a Success
 * fit any error type and a Failure fit any value type, while the factories return the widened
 * RpcResult type.
 */
package fleet.api

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

sealed class IOError {
  data class Other(val message: String) : IOError()
}
