/*
 * Turns one match record from any of several JSON feed shapes into a single immutable value, then
 * derives display state from it. parse reads the source object through long candidate lists of
 * field names and dotted paths, fills the constructor fields, and keeps a serialized copy of the
 * source as raw. The computed properties re-read raw and the stored status each time they are
 * accessed. statusCode feeds statusValues, which drives halfTime, finished, notStarted and live;
 * those in turn drive kickoffLiveSoon, liveBadge and timeLabel. Nothing is cached, so the kickoff
 * checks also change with the current clock.
 */
package com.cymera.app

import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * One match as shown in lists. status holds the text parse chose, falling back to "Scheduled";
 * elapsed is a minute count; kickoffMillis is epoch milliseconds or null; raw is the source record
 * that the status and sport properties consult again.
 */
data class FootballMatch(
    val id: String,
    val fotmobId: String?,
    val league: String,
    val leagueLogo: String?,
    val leagueFlag: String?,
    val home: String,
    val away: String,
    val status: String,
    val score: String,
    val kickoffMillis: Long?,
    val elapsed: Int?,
    val streamUrl: String?,
    val homeLogo: String?,
    val awayLogo: String?,
    val venue: String?,
    val raw: JSONObject,
) {
    /**
     * Classifies the match into a fixed sport key by keyword search over the sport text and the
     * league name, defaulting to "football". For example, league "NBA Summer League" with no sport
     * field gives the label "nba summer league", which matches the basketball rule.
     */
    val sport: String
        get() {
            // listOfNotNull drops the sport text when none is found, so the label may be the
            // league name alone; everything is lowercased before matching.
            val label = listOfNotNull(
                firstText(
                    raw.at("event.tournament.category.sport.slug"),
                    raw.at("event.tournament.category.sport.name"),
                    raw.at("sport.slug"),
                    raw.at("sport.name"),
                    raw.at("league.sport"),
                    raw.at("competition.sport"),
                    raw.opt("sport"),
                    raw.opt("sportName"),
                    raw.opt("sport_name"),
                    raw.opt("sport_type"),
                ),
                league,
            ).joinToString(" ").lowercase()
            // The first matching branch wins, so order matters: "table tennis" must be tested
            // before "tennis", which would otherwise also match it. Several keys carry a trailing
            // space so they only match as a separate word followed by more text.
            return when {
                "table tennis" in label || "ping pong" in label || "wtt " in label || "ittf" in label -> "table_tennis"
                "basketball" in label || "nba" in label || "wnba" in label -> "basketball"
                "ice hockey" in label || "nhl" in label -> "ice_hockey"
                "american football" in label || "nfl" in label -> "american_football"
                "baseball" in label || "mlb" in label -> "baseball"
                "volleyball" in label || "volley " in label -> "volleyball"
                "billiard" in label || "snooker" in label || "pool" in label -> "billiards"
                "mma" in label || "ufc" in label || "bellator" in label || "pfl " in label -> "mma"
                "tennis" in label || "atp" in label || "wta" in label -> "tennis"
                else -> "football"
            }
        }

    /**
     * General flags take precedence: finished before started, so {started:true, finished:true}
     * gives "ft". Otherwise nested short status codes are tried before long text, then the stored
     * status. The result is trimmed and lowercased.
     */
    private val statusCode: String
        get() {
            val general = raw.optJSONObject("general")
            val explicitStatus = when {
                general?.optBoolean("finished", false) == true -> "FT"
                general?.optBoolean("started", false) == true -> "LIVE"
                else -> null
            }
            return (explicitStatus ?: firstText(
                raw.at("apiFootballFixture.fixture.status.short"),
                raw.at("fixture.status.short"),
                raw.at("status.short"),
                raw.at("apiFootballFixture.fixture.status.long"),
                raw.at("fixture.status.long"),
                raw.at("status.long"),
                status,
            ) ?: status).trim().lowercase()
        }

    /**
     * Holds one or two normalized values; distinct avoids testing the same text twice when raw
     * adds nothing beyond the stored status.
     */
    private val statusValues: List<String>
        get() = listOf(statusCode, status.trim().lowercase()).distinct()

    /**
     * "ht" and "half-time" must match exactly, while "half time" and "halftime" may appear
     * anywhere inside a longer value.
     */
    val halfTime: Boolean
        get() = statusValues.any {
            it == "ht" || it == "half-time" || it.contains("half time") || it.contains("halftime")
        }

    /**
     * A raw finished flag always rules this out. Bare "pen" is ambiguous because finished also
     * treats it as a final code, so it counts as a live shootout only when a live or is_live flag
     * is set.
     */
    private val penaltyShootoutLive: Boolean
        get() {
            if (raw.optBoolean("finished", false)) return false
            return statusValues.any { it == "penalty shootout" || it == "penalties" } ||
                (("pen" in statusValues) && (raw.optBoolean("live") || raw.optBoolean("is_live")))
        }

    /**
     * Shootout and half time are checked first, so a match in either state is never reported
     * finished, even when its text contains a finished hint.
     */
    val finished: Boolean
        get() {
            if (penaltyShootoutLive || halfTime) return false
            if (raw.optBoolean("finished", false)) return true
            val finishedHints = listOf(
                "finished", "full time", "full-time", "fulltime", "ended",
                "final", "complete", "after extra time", "cancelled", "canceled", "abandoned",
            )
            // Codes in the set must match exactly, whereas finishedHints match as substrings, so
            // "match ended" also counts.
            return statusValues.any { value ->
                value in setOf("ft", "aet", "pen", "finished", "ended", "final", "complete", "completed", "cancelled", "canceled", "abandoned") ||
                    finishedHints.any(value::contains)
            }
        }

    /**
     * Tested by live before any live flag, so a scheduled-looking status outweighs a stray live or
     * started flag in raw.
     */
    private val notStarted: Boolean
        get() = statusValues.any {
            it in setOf("ns", "not started", "notstarted", "scheduled", "upcoming", "tbd", "pre-match", "prematch") ||
                "not started" in it || "scheduled" in it || "upcoming" in it
        }

    /**
     * The order of the checks decides the result. A live shootout wins outright; finished and
     * not-started statuses then veto live. After that, half time, any live or started flag, or a
     * positive elapsed minute makes the match live. Only then is the text of statusCode searched;
     * the stored status is not searched here.
     */
    val live: Boolean
        get() {
            if (penaltyShootoutLive) return true
            if (finished) return false
            if (notStarted) return false
            if (halfTime || raw.optBoolean("live", false) || raw.optBoolean("is_live", false) || raw.optBoolean("started", false)) return true
            if ((elapsed ?: 0) > 0) return true
            val liveHints = listOf(
                "live", "1h", "2h", "ht", "et", "bt", "in play", "in progress", "playing",
                "first half", "second half", "1st half", "2nd half", "extra time", "penalty shootout",
            )
            return liveHints.any { statusCode == it || statusCode.contains(it) }
        }

    /**
     * True only when the kickoff is strictly in the future and at most 300000 ms away. With
     * kickoff at 12:00:00, a clock of 11:56:00 gives 240000 and returns true, while 11:54:00 gives
     * 360000 and returns false.
     */
    val kickoffLiveSoon: Boolean
        get() {
            if (live || finished) return false
            val kickoff = kickoffMillis ?: return false
            val now = System.currentTimeMillis()
            return kickoff > now && (kickoff - now) <= 5 * 60 * 1000L
        }

    val liveBadge: Boolean
        get() = live || kickoffLiveSoon

    /**
     * Formats the kickoff with the device's default locale and time zone; "—" marks a missing
     * kickoff and is also the sentinel timeLabel tests for.
     */
    val kickoffTimeLabel: String
        get() {
            val millis = kickoffMillis ?: return "—"
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis)) ?: "—"
        }

    /**
     * Precedence is PEN, then FT or Final (by sport), then HT, then the live minute, then LIVE for
     * an imminent kickoff. Elapsed 67 gives "67′"; a live match without a minute gives "LIVE".
     */
    val timeLabel: String
        get() {
            if (penaltyShootoutLive) return "PEN"
            if (finished) return if (sport == "football") "FT" else "Final"
            if (halfTime) return "HT"
            if (live) return elapsed?.let { "$it′" } ?: "LIVE"
            if (kickoffLiveSoon) return "LIVE"
            // If there is no kickoff time, a not-started match shows "—"; any other match falls
            // back to its raw status text.
            return kickoffTimeLabel.takeIf { it != "—" } ?: if (notStarted) "—" else status
        }

    companion object {
        /**
         * Every field tolerates absence: names, id, league and status get fixed fallbacks, while
         * the remaining fields stay null.
         */
        @Throws(URISyntaxException::class, JSONException::class)
        fun parse(json: JSONObject, leagueOverride: String? = null): FootballMatch {
            val general = json.optJSONObject("general")
            val header = json.optJSONObject("header")
            // The header team array is read positionally: index 0 is treated as home and index 1
            // as away.
            val headerTeams = header?.optJSONArray("teams")
            val home = headerTeams?.optJSONObject(0)
            val away = headerTeams?.optJSONObject(1)
            // A top-level started flag counts as LIVE only when neither status nor liveTime text
            // is present, so feeds that supply their own status text keep it.
            val headerStatus = when {
                json.optBoolean("finished", false) || general?.optBoolean("finished", false) == true -> "FT"
                general?.optBoolean("started", false) == true || (json.optBoolean("started", false) && firstText(json.opt("status"), json.opt("liveTime")) == null) -> "LIVE"
                else -> null
            }
            // Built from the two header team scores when present; it is tried first among the
            // score candidates.
            val scoreFromParts = scorePair(home?.opt("score"), away?.opt("score"))
            val homeName = firstText(
                json.at("general.homeTeam.name"),
                home?.opt("name"),
                json.at("apiFootballFixture.teams.home.name"),
                json.at("teams.home.name"),
                json.opt("homeTeam"),
                json.opt("home_team"),
                json.opt("homeName"),
                json.opt("home_name"),
                json.opt("team_home"),
                json.opt("localTeam"),
                json.opt("local_team"),
                json.opt("team1_name"),
                json.opt("team1"),
                json.opt("name1"),
                json.opt("home"),
            ) ?: "Home"
            val awayName = firstText(
                json.at("general.awayTeam.name"),
                away?.opt("name"),
                json.at("apiFootballFixture.teams.away.name"),
                json.at("teams.away.name"),
                json.opt("awayTeam"),
                json.opt("away_team"),
                json.opt("awayName"),
                json.opt("away_name"),
                json.opt("team_away"),
                json.opt("visitorTeam"),
                json.opt("visitor_team"),
                json.opt("team2_name"),
                json.opt("team2"),
                json.opt("name2"),
                json.opt("away"),
            ) ?: "Away"
            // When no identifier field exists, the id is composed from the team names, so
            // "Arsenal" against "Chelsea" gives "Arsenal_Chelsea".
            val id = firstText(
                json.opt("id"),
                json.opt("match_id"),
                json.opt("fixtureId"),
                json.opt("fixture_id"),
                json.opt("slug"),
                json.opt("matchId"),
                json.opt("fotmobId"),
                json.at("general.matchId"),
                json.at("apiFootballFixture.fixture.id"),
                json.at("fixture.id"),
            ) ?: "${homeName}_$awayName"
            val fotmobId = firstText(
                json.opt("fotmobId"),
                json.opt("fotmob_id"),
                json.opt("fotmobMatchId"),
                json.at("general.matchId"),
            )
            // The tournament id is only looked up when one of these hint fields exists. It must
            // parse as a positive Long, so "0" or non-numeric text yields null and the logo
            // candidates below are used instead.
            val sofaHint = firstText(json.opt("sofaId"), json.opt("sofa_id"), json.opt("sf_match"))
            val sofaUniqueTournamentId = if (sofaHint != null) {
                firstText(
                    json.at("event.tournament.uniqueTournament.id"),
                    json.at("league.id"),
                )?.toLongOrNull()?.takeIf { it > 0 }
            } else null
            // firstValue keeps the chosen value's original type, so numeric timestamps and date
            // strings both reach parseDateMillis unchanged.
            val eventDate = firstValue(
                json.at("apiFootballFixture.fixture.date"),
                json.at("fixture.date"),
                json.opt("matchTimeUTC"),
                json.at("general.matchTimeUTCDate"),
                json.at("general.matchTimeUTC"),
                json.at("header.status.utcTime"),
                json.opt("dateTime"),
                json.opt("date_time"),
                json.opt("kickoff"),
                json.opt("date"),
                json.opt("match_date"),
                json.opt("timestamp"),
                json.opt("startTimestamp"),
            )
            val eventTime = firstText(json.opt("time"), json.opt("kickoff_time"), json.opt("match_time"))
            // Date-only text, meaning text with neither 'T' nor a space, gets the separate time
            // appended after a space, while full timestamps pass through as they are. With no date
            // candidate at all, the date and time fields are joined instead, and the result is
            // null when both are absent.
            val combinedDate: Any? = when {
                eventDate != null -> {
                    val dateText = eventDate.toString()
                    if (eventTime != null && !dateText.contains('T') && !dateText.contains(' ')) {
                        "$dateText $eventTime"
                    } else {
                        eventDate
                    }
                }
                else -> listOfNotNull(
                    firstText(json.opt("date"), json.opt("match_date")),
                    eventTime,
                ).takeIf { it.isNotEmpty() }?.joinToString(" ")
            }
            // The header team array is the last candidate and is passed to scoreText as is; the
            // whole json object also goes to scoreText for its own lookups.
            val scoreValue = firstValue(
                scoreFromParts,
                json.opt("score"),
                json.opt("scores"),
                json.opt("goals"),
                json.at("apiFootballFixture.goals"),
                headerTeams,
            )
            // leagueOverride is used only when every league field is missing; "Matches" is the
            // final default.
            val league = firstText(
                json.at("general.leagueName"),
                json.opt("leagueName"),
                json.opt("league_name"),
                json.opt("competitionName"),
                json.opt("competition_name"),
                json.opt("league"),
                json.at("apiFootballFixture.league.name"),
                json.at("league.name"),
                json.opt("_leagueName"),
                leagueOverride,
            ) ?: "Matches"
            // A known tournament id always wins, building the image URL from it and skipping any
            // logo fields in the record.
            val leagueLogo = if (sofaUniqueTournamentId != null) {
                "https://img.sofascore.com/api/v1/unique-tournament/$sofaUniqueTournamentId/image"
            } else {
                firstUrl(
                    json.at("apiFootballFixture.league.logo"),
                    json.at("league.logo"),
                    json.at("header.league.imageUrl"),
                    json.at("competition.logo"),
                    json.opt("leagueLogo"),
                    json.opt("league_logo"),
                    json.opt("competitionLogo"),
                    json.opt("competition_logo"),
                    json.opt("league_image"),
                )
            }
            val leagueFlag = firstUrl(
                json.at("apiFootballFixture.league.flag"),
                json.at("league.flag"),
                json.at("apiFootballFixture.league.country.flag"),
                json.at("league.country.flag"),
                json.at("country.flag"),
                json.opt("leagueFlag"),
                json.opt("league_flag"),
            )
            // Reused near the end of the status candidates, where an elapsed value of 34 becomes
            // the status "34′".
            val elapsedValue = json.opt("elapsed")
            // headerStatus comes first, so explicit finished or started flags override any status
            // text the feed provides.
            val statusValue = firstText(
                headerStatus,
                json.opt("status"),
                json.opt("statusLong"),
                json.opt("status_long"),
                json.opt("match_status"),
                json.at("apiFootballFixture.fixture.status.long"),
                json.at("header.status.reason.short"),
                json.at("fixture.status.long"),
                json.at("status.long"),
                json.at("apiFootballFixture.fixture.status.short"),
                json.at("fixture.status.short"),
                json.at("status.short"),
                json.opt("status"),
                json.opt("state"),
                elapsedValue?.let { "$it′" },
                json.opt("time"),
            ) ?: "Scheduled"
            val score = scoreText(scoreValue, json)
            val kickoff = parseDateMillis(combinedDate)
            // The minute is taken from the first present candidate, whether flat or nested, and
            // parseMinute converts it.
            val elapsed = parseMinute(
                firstValue(
                    json.opt("elapsed"),
                    json.opt("elapsedTime"),
                    json.opt("elapsed_time"),
                    json.opt("minute"),
                    json.opt("minutes"),
                    json.at("time.elapsed"),
                    json.at("status.elapsed"),
                    json.at("content.matchFacts.period.minute"),
                    json.at("content.matchFacts.period.elapsed"),
                    json.at("fixture.status.elapsed"),
                    json.at("apiFootballFixture.fixture.status.elapsed"),
                    json.at("fixture.elapsed"),
                    json.at("apiFootballFixture.fixture.elapsed"),
                ),
            )
            val streamUrl = firstText(json.opt("streamUrl"), json.opt("stream_url"), json.opt("url"), json.opt("link"))
            val homeSofaTeamId = json.at("event.homeTeam.id")
            // An image URL built from the nested team id is preferred; the listed logo fields are
            // consulted only when that yields null. The away side below follows the same order.
            val homeLogo = sofaImageUrl("team", homeSofaTeamId)
                ?: firstUrl(
                    json.opt("image1"),
                    home?.opt("imageUrl"),
                    home?.opt("image"),
                    json.at("apiFootballFixture.teams.home.logo"),
                    json.at("teams.home.logo"),
                    json.opt("homeLogo"),
                    json.opt("home_logo"),
                    json.opt("home_image"),
                    json.opt("home_team_logo"),
                    json.opt("team1Logo"),
                    json.opt("team1_logo"),
                    json.opt("team1Image"),
                )
            val awaySofaTeamId = json.at("event.awayTeam.id")
            val awayLogo = sofaImageUrl("team", awaySofaTeamId)
                ?: firstUrl(
                    json.opt("image2"),
                    away?.opt("imageUrl"),
                    away?.opt("image"),
                    json.at("apiFootballFixture.teams.away.logo"),
                    json.at("teams.away.logo"),
                    json.opt("awayLogo"),
                    json.opt("away_logo"),
                    json.opt("away_image"),
                    json.opt("away_team_logo"),
                    json.opt("team2Logo"),
                    json.opt("team2_logo"),
                    json.opt("team2Image"),
                )
            val venue = firstText(
                json.at("apiFootballFixture.fixture.venue.name"),
                json.at("fixture.venue.name"),
                json.opt("venue"),
                json.opt("stadium"),
            )
            // raw is rebuilt from the serialized text, so later changes to the caller's json
            // object do not reach this match.
            return FootballMatch(
                id = id,
                fotmobId = fotmobId,
                league = league,
                leagueLogo = leagueLogo,
                leagueFlag = leagueFlag,
                home = homeName,
                away = awayName,
                status = statusValue,
                score = score,
                kickoffMillis = kickoff,
                elapsed = elapsed,
                streamUrl = streamUrl,
                homeLogo = homeLogo,
                awayLogo = awayLogo,
                venue = venue,
                raw = JSONObject(json.toString()),
            )
        }
    }
}
