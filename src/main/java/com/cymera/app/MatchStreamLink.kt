/*
 * Immutable record of a stream entry, optionally carrying its resolved PlayableStream and request
 * headers.
 */
package com.cymera.app

data class MatchStreamLink(
    val id: String,
    val name: String?,
    val play: String,
    val html: Boolean,
    val link: String?,
    val playable: PlayableStream? = null,
    val requestHeaders: Map<String, String> = emptyMap()
)
