package com.cymera.app

import java.net.URL
import org.json.JSONObject

data class RbtvConfig(
    val detailUrl: String,
    val apiBase: String,
    val matchId: Long,
    val sportType: Int,
    val headers: Map<String, String>,
    val referer: String?,
    val playOutside: Boolean
) {
    companion object {
        fun from(detail: JSONObject): RbtvConfig? {
            val detailUrl = detail.optString("rbtv_detail_url").takeIf { it.startsWith("https://") } ?: return null
            val apiBase = detail.optString("rbtv_api").takeIf { it.startsWith("https://") } ?: return null
            val matchId = detail.optLong("rbtv_match_id").takeIf { it > 0 } ?: return null
            val sportType = detail.optInt("rbtv_sport_type").takeIf { it > 0 } ?: return null
            // Only plain header names and single-line, non-blank values are accepted
            val headers = detail.optJSONObject("rbtv_headers")?.let { json ->
                buildMap {
                    json.keys()?.forEach { key ->
                        val value = json.optString(key).takeIf {
                            key.matches(Regex("[A-Za-z0-9-]{1,64}")) && it.isNotBlank() && '\n' !in it && '\r' !in it
                        }
                        if (value != null) put(key, value)
                    }
                }
            }.orEmpty()
            // The referer is kept only if it parses as an http or https URL; a parse exception is
            // caught by runCatching and yields null.
            val ref = detail.optString("rbtv_ref").takeIf {
                runCatching {
                    URL(it)
                }.getOrNull()?.protocol in setOf("https", "http")
            }
            return RbtvConfig(
                detailUrl,
                apiBase,
                matchId,
                sportType,
                headers,
                ref,
                detail.optString("rbtv_play").equals("outside", ignoreCase = true)
            )
        }
    }
}
