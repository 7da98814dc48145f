/*
 * App holds only the app id, and Config wraps it for results.
 */
package zendesk.conversationkit.android.model

/** The config: the app that the SDK runs for. */
data class Config(val app: App)

data class App(val id: String)
