/*
 * Turns one UserAction into an ActionResult; it suspends, so callers need a coroutine.
 */
package conversation.kit.core.internal

interface ActionProcessor {
    suspend fun process(action: UserAction): ActionResult
}
