/*
 * Immutable record of a stream URL with its headers, optional MIME type and display name.
 */
package com.cymera.app

data class PlayableStream(
    val url: String,
    val headers: Map<String, String>,
    val mimeType: String?,
    val name: String? = null
)
