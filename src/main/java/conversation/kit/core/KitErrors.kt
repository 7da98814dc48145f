/*
 * Shared error instances; userNotCreated is the failure CreateUserAction answers with, as the
 * tests check.
 */
package conversation.kit.core

object KitErrors {
    object Defaults {
        val userNotCreated: Throwable = IllegalStateException("No user was created.")
    }
}
