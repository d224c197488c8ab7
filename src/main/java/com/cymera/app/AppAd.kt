/*
 * Immutable description of one ad source: what to show, where it goes, how often, and how a tap
 * opens it.
 */
package com.cymera.app

data class AppAd(
    val id: Int,
    val name: String,
    val provider: String,
    val type: String,
    val placement: String,
    val url: String,
    val image: String,
    val interval: Long,
    val delay: Long,
    val cap: Int,
    val hidePremium: Boolean,
    val openMode: String = "external",
    val webViewSeconds: Int = 5
)
