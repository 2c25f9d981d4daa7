package app.plugin

/** Takes the whole text of the core's answer to an action. */
fun interface PluginCallback {
    fun onResult(text: String)
}
