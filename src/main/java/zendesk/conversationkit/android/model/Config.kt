package zendesk.conversationkit.android.model

/** The config: the app that the SDK runs for. */
data class Config(val app: App) {
    fun a(): App = app
}

data class App(val id: String) {
    fun a(): String = id
}
