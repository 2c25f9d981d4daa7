package com.evrarix.clash.service.models

/** How to run: VpnService when enable is true, else CommonService. */
data class VpnOptions(val enable: Boolean)

/** What the service's notification shows. */
data class NotificationParams(
    val title: String = "Running",
    val content: String = "",
)
