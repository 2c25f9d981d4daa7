// Stand-in for the native proxy core, a whole engine that no registry serves: it keeps what it is
// given (the tun device, the message listener) and answers from its input.
package com.evrarix.clash.core

import java.net.URL

object Core {

    /** The fd of the tun device the core runs on, or null when it runs on none. */
    @Volatile
    private var tunFd: Int? = null

    @Volatile
    private var tunInterface: TunInterface? = null

    /** Gets each message the core sends to the app; the engine calls it, null drops them. */
    @Volatile
    var messageListener: ((String) -> Unit)? = null

    fun startTun(fd: Int, tun: TunInterface) {
        tunFd = fd
        tunInterface = tun
    }

    fun stopTun() {
        tunFd = null
        tunInterface = null
    }

    fun forceGC() {
        System.gc()
    }

    /** Runs one action; this stand-in has no proxy engine, so it answers with the action itself. */
    fun invokeAction(data: String): String = data

    /** Fetches the config at [url] for [id]; an empty answer when there is none. */
    fun quickSetup(url: String, id: String): String = runCatching { URL(url).readText() }.getOrDefault("")
}
