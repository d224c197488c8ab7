/*
 * Helpers that turn loosely shaped JSON match data into plain values: text, image URLs, epoch
 * milliseconds, minutes and score strings. Each helper accepts several candidate fields or shapes
 * and returns the first usable one, treating null and JSONObject.NULL as absent. at walks dotted
 * paths and firstValue and firstText choose among candidates, and firstUrl, parseDateMillis and
 * scoreText build on them. scoreText falls back to flat score fields on the raw object when the
 * given value yields nothing.
 */
package com.cymera.app

import android.net.Uri
import java.net.URISyntaxException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks a dot-separated path through nested JSONObjects or Maps. A missing key, a JSON null or a
 * non-container step returns null, so "goals.home" on {goals: 3} yields null instead of throwing.
 */
fun at(value: Any?, path: String): Any? {
    var current: Any? = value
    for (part in path.split('.')) {
        current = when (current) {
            is JSONObject -> current.opt(part)
            is Map<*, *> -> current[part]
            else -> return null
        }
        if (current == JSONObject.NULL) {
            return null
        }
    }
    return current
}

fun JSONObject.at(path: String): Any? = at(this, path)

/**
 * Returns the first candidate that is non-null, not JSON null and not blank as text. The original
 * object is returned, not its string, so a number such as 0 survives as a number.
 */
fun firstValue(vararg values: Any?): Any? {
    return values.firstOrNull { it != null && it != JSONObject.NULL && it.toString().isNotBlank() }
}

/**
 * Returns the first non-empty trimmed text among the candidates. An object contributes the first
 * scalar under a name-like key, and arrays are skipped. An object without such a key moves on to
 * the next candidate instead of ending the search.
 */
fun firstText(vararg values: Any?): String? {
    for (candidate in values) {
        if (candidate == null || candidate == JSONObject.NULL) continue
        when (candidate) {
            is JSONObject -> {
                val nestedName = listOf("name", "team_name", "teamName", "label", "value", "title")
                    .firstNotNullOfOrNull { key ->
                        candidate.opt(key).takeIf { it != null && it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }?.toString()?.trim()
                            ?.takeIf { it.isNotEmpty() }
                    }
                if (nestedName != null) return nestedName
            }
            is JSONArray -> {
                continue
            }
            else -> {
                val text = candidate.toString().trim()
                if (text.isNotEmpty()) return text
            }
        }
    }
    return null
}

/**
 * Builds an image endpoint URL only when the id reads as a positive whole number, so "0", "-3" or
 * "abc" give null.
 */
fun sofaImageUrl(kind: String, id: Any?): String? {
    val value = firstText(id)?.toLongOrNull()?.takeIf { it > 0 } ?: return null
    return "https://img.sofascore.com/api/v1/$kind/$value/image"
}

/**
 * Returns the first candidate that resolves to an absolute http or https URL with a host. An
 * object is read through its url, src, image or name field.
 */
@Throws(URISyntaxException::class)
fun firstUrl(vararg values: Any?): String? {
    for (candidate in values) {
        val raw = when (candidate) {
            is JSONObject -> firstText(candidate.opt("url"), candidate.opt("src"), candidate.opt("image"), candidate.opt("name"))
            else -> firstText(candidate)
        }?.trim()
        // An uploaded asset path such as /uploads/sofa/team/42.png is rewritten to the remote
        // image endpoint for team 42, and the file extension is dropped.
        val secureApiAsset = raw?.let { value ->
            Regex("^/uploads/sofa/(team|player|unique-tournament)/([0-9]+)\\.(?:png|webp|jpe?g)$", RegexOption.IGNORE_CASE)
                .matchEntire(value)
        }
        val url = secureApiAsset?.let { match ->
            "https://img.sofascore.com/api/v1/${match.groupValues[1]}/${match.groupValues[2]}/image"
        } ?: when {
            // Protocol-relative URLs get an https scheme. Other /uploads/ paths are joined to
            // ApiConfig.origin() with its trailing slash removed, which avoids a double slash.
            raw?.startsWith("//") == true -> "https:$raw"
            raw?.startsWith("/uploads/") == true -> "${ApiConfig.origin().trimEnd('/')}$raw"
            else -> raw
        }
        // A parse failure counts as not a URL, so a malformed candidate is skipped and the loop
        // goes on.
        val isHttpUrl = url != null && runCatching {
            val uri = Uri.parse(url)
            uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
        if (isHttpUrl) return url
    }
    return null
}

/**
 * Converts a number, a numeric string, ISO text or an object holding one of several date fields to
 * epoch milliseconds. Input that cannot be parsed gives null.
 */
fun parseDateMillis(value: Any?): Long? {
    when (value) {
        is JSONObject -> {
            return parseDateMillis(firstValue(value.opt("dateTime"), value.opt("datetime"), value.opt("date"), value.opt("timestamp"), value.opt("value")))
        }
        is Number -> {
            val numeric = value.toLong()
            // Values below 10^12 are taken as epoch seconds.
            return if (kotlin.math.abs(numeric) < 1_000_000_000_000L) numeric * 1000L else numeric
        }
    }

    val raw = value?.toString()?.trim() ?: return null
    if (raw.isEmpty()) return null
    // Numeric strings follow the same seconds-or-milliseconds rule, so "1700000000" becomes
    // 1700000000000.
    raw.toLongOrNull()?.let { numeric ->
        return if (kotlin.math.abs(numeric) < 1_000_000_000_000L) numeric * 1000L else numeric
    }

    // A space between date and time becomes T, so SQL-style text parses as ISO. Offset-aware forms
    // are tried first, and text without a zone is read as UTC.
    val normalized = raw.replace(' ', 'T')
    return runCatching { OffsetDateTime.parse(normalized).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        }.getOrNull()
}

/**
 * Reads a match minute from the first number in the text, adding stoppage time, so "45+2'" gives
 * 47. Numeric input is truncated by toInt.
 */
fun parseMinute(value: Any?): Int? {
    when (value) {
        is Number -> return value.toInt()
        is JSONObject -> return parseMinute(firstValue(value.opt("elapsed"), value.opt("minute"), value.opt("value")))
    }
    if (value == null || value == JSONObject.NULL) return null

    val raw = value.toString()
    val match = Regex("(\\d+)(?:\\s*\\+\\s*(\\d+))?").find(raw) ?: return null
    return match.groupValues[1].toIntOrNull()?.let { base ->
        base + (match.groupValues[2].toIntOrNull() ?: 0)
    }
}

/**
 * Produces a display score such as "2 - 1". Object input tries the nested period scores in the
 * listed order, then the top-level sides. Arrays use their first two entries, and strings are
 * normalized or returned as they are. If nothing matches, the flat score fields on raw are used,
 * then apiFootballFixture.goals, and an empty string means there is no score.
 */
internal fun scoreText(value: Any?, raw: JSONObject): String {
    when (value) {
        is JSONObject -> {
            listOf("current", "total", "fulltime", "fullTime", "full_time", "regular", "score").forEach { key ->
                value.optJSONObject(key)?.let { nested ->
                    val home = nested.opt("home") ?: nested.opt("team1")
                    val away = nested.opt("away") ?: nested.opt("team2")
                    scorePair(home, away)?.let { return it }
                }
            }
            scorePair(value.opt("home") ?: value.opt("team1") ?: value.opt("local"), value.opt("away") ?: value.opt("team2") ?: value.opt("visitor"))?.let { return it }
        }
        is JSONArray -> {
            if (value.length() >= 2) scorePair(value.opt(0), value.opt(1))?.let { return it }
        }
        is String -> {
            val trimmed = value.trim()
            // Strings starting with { are skipped so serialized JSON is never shown as a score.
            // "2:1" becomes "2 - 1", and text without a number pair, such as a status word, is
            // returned trimmed.
            if (trimmed.isNotBlank() && !trimmed.startsWith("{")) {
                Regex("(\\d+)\\s*[-:]\\s*(\\d+)", RegexOption.IGNORE_CASE).find(value)?.let {
                    return "${it.groupValues[1]} - ${it.groupValues[2]}"
                }
                return trimmed
            }
        }
    }
    return scorePair(
        firstValue(raw.opt("homeScore"), raw.opt("home_score"), raw.opt("scoreHome"), raw.opt("score_home"), raw.opt("goals_home"), raw.opt("score1"))
            ?: at(raw, "apiFootballFixture.goals.home"),
        firstValue(raw.opt("awayScore"), raw.opt("away_score"), raw.opt("scoreAway"), raw.opt("score_away"), raw.opt("goals_away"), raw.opt("score2"))
            ?: at(raw, "apiFootballFixture.goals.away")
    ) ?: ""
}

/**
 * Returns null only when both sides are absent. One missing side renders as empty, so (3, null)
 * gives "3 - ".
 */
internal fun scorePair(home: Any?, away: Any?): String? {
    val hasHome = home != null && home != JSONObject.NULL
    val hasAway = away != null && away != JSONObject.NULL
    return if (hasHome || hasAway) "${scoreAtom(home)} - ${scoreAtom(away)}" else null
}

/**
 * A side given as an object is read through its total, goals, score or value field.
 */
private fun scoreAtom(value: Any?): String {
    return when {
        value == null || value == JSONObject.NULL -> ""
        value is JSONObject -> firstText(value.opt("total"), value.opt("goals"), value.opt("score"), value.opt("value")).orEmpty()
        else -> value.toString()
    }
}
