/*
 * A value or a failure cause; Failure's Nothing type lets it fit any result type.
 */
package conversation.kit.core

sealed class OperationResult<out T> {
    data class Success<out T>(val value: T) : OperationResult<T>()
    data class Failure(val cause: Throwable) : OperationResult<Nothing>()
}
