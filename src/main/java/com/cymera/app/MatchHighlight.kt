/*
 * Immutable value holding a highlight's id with an optional name, image and link.
 */
package com.cymera.app

data class MatchHighlight(
    val id: String,
    val name: String?,
    val image: String?,
    val link: String?,
)
