/*
 * Prints tagged lines to standard error, prefixed E/ or W/; an error line appends the throwable
 * when one is given.
 */
package conversation.logging

object Logger {
    fun error(tag: String, message: String?, throwable: Throwable?) {
        System.err.println("E/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }

    fun warning(tag: String, message: String) {
        System.err.println("W/$tag: $message")
    }
}
