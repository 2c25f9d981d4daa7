package com.evrarix.clash.models

/** An installed app as the Dart side lists it. */
data class Package(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val hasInternetPermission: Boolean,
    val lastUpdateTime: Long,
)
