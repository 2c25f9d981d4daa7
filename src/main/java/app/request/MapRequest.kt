package app.request

/** Takes the whole text of one core message. */
fun interface MapRequest {
    fun onResult(text: String)
}
