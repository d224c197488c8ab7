/*
 * FootballMatch.parse accepts several JSON shapes: flat records, a fixture nested under
 * apiFootballFixture, header and general blocks, and event objects that carry team and tournament
 * ids. From these it derives the id, teams, score, kickoff, logos, status flags and the time
 * label. No rule or server is needed here. millis turns an ISO timestamp with an offset into epoch
 * milliseconds to compare with kickoffMillis.
 */
package com.cymera.app

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchRecordTest {
    private fun parse(json: String) = FootballMatch.parse(JSONObject(json))
    private fun millis(text: String) = OffsetDateTime.parse(text).toInstant().toEpochMilli()

    @Test fun flatRecordWithTextScoreAndMinute() {
        val match = parse("""{"match_id": 501, "home_team": "Arsenal", "away_team": "Chelsea", "league_name": "Premier League",
            "score": "2-1", "minute": "45+2'", "date": "2026-12-16", "time": "20:00", "venue": "Emirates",
            "stream_url": "https://streams.example/501.m3u8", "home_logo": "//cdn.example/ars.png"}""")
        // The numeric match_id 501 becomes the string "501", and "2-1" gains spaces to become "2 -
        // 1".
        assertEquals(listOf("501", "Arsenal", "Chelsea", "Premier League", "2 - 1", "Emirates"),
            listOf(match.id, match.home, match.away, match.league, match.score, match.venue))
        // A date and time given without a zone are read as UTC, so 20:00 matches 20:00Z.
        assertEquals(millis("2026-12-16T20:00:00Z"), match.kickoffMillis)
        // "45+2'" adds the stoppage minutes, 45 + 2 = 47, and the label is written with a prime
        // sign.
        assertEquals(47, match.elapsed)
        // A logo address starting with "//" gets an https: prefix.
        assertEquals("https://cdn.example/ars.png", match.homeLogo)
        assertEquals("https://streams.example/501.m3u8", match.streamUrl)
        assertTrue(match.live && match.liveBadge)
        assertEquals("47′", match.timeLabel)
        // A colon separator is normalized too, so "3 : 1" becomes "3 - 1".
        assertEquals("3 - 1", parse("""{"score": "3 : 1"}""").score)
    }

    @Test fun nestedFixtureRecord() {
        val match = parse("""{"apiFootballFixture": {"fixture": {"id": 9, "date": "2026-12-16T18:30:00+00:00",
            "status": {"short": "FT", "long": "Match Finished", "elapsed": 90}, "venue": {"name": "Anfield"}},
            "teams": {"home": {"name": "Liverpool", "logo": "https://media.example/40.png"}, "away": {"name": "Everton"}},
            "goals": {"home": 3, "away": 0}, "league": {"name": "Premier League", "logo": "https://media.example/l39.png"}}}""")
        // The fixture id 9 becomes "9", goals 3 and 0 give "3 - 0", and the venue comes from
        // fixture.venue.name.
        assertEquals(listOf("9", "Liverpool", "Everton", "3 - 0", "Anfield", "Premier League"),
            listOf(match.id, match.home, match.away, match.score, match.venue, match.league))
        assertEquals("https://media.example/40.png", match.homeLogo)
        assertEquals("https://media.example/l39.png", match.leagueLogo)
        assertEquals(millis("2026-12-16T18:30:00Z"), match.kickoffMillis)
        // A short status of FT marks the match finished and not live, with the label "FT".
        assertTrue(match.finished)
        assertFalse(match.live)
        assertEquals("FT", match.timeLabel)
    }

    @Test fun headerTeamsGeneralFlagsAndEventIds() {
        val header = parse("""{"header": {"teams": [{"name": "Real", "score": 1, "imageUrl": "https://img.example/r.png"},
            {"name": "Barça", "score": 2}]}, "general": {"matchId": "4444", "leagueName": "LaLiga", "finished": true}}""")
        // general.matchId fills both id and fotmobId. In the teams array the first entry is home
        // and the second is away, so scores 1 and 2 give "1 - 2". finished true gives the label
        // "FT".
        assertEquals(listOf("4444", "4444", "Real", "Barça", "1 - 2", "LaLiga", "FT"),
            listOf(header.id, header.fotmobId, header.home, header.away, header.score, header.league, header.timeLabel))
        assertEquals("https://img.example/r.png", header.homeLogo)
        val event = parse("""{"sofaId": 77, "homeTeam": "Lakers", "awayTeam": "Celtics", "status": "Finished",
            "event": {"homeTeam": {"id": 3427}, "awayTeam": {"id": 3422},
            "tournament": {"uniqueTournament": {"id": 132}, "category": {"sport": {"slug": "basketball"}}}}}""")
        // Logo addresses are built from event.homeTeam.id and uniqueTournament.id. The sport comes
        // from category.sport.slug, and a finished basketball event is labelled "Final" rather
        // than "FT".
        assertEquals("https://img.sofascore.com/api/v1/team/3427/image", event.homeLogo)
        assertEquals("https://img.sofascore.com/api/v1/unique-tournament/132/image", event.leagueLogo)
        assertEquals("basketball", event.sport)
        assertEquals("Final", event.timeLabel)
    }

    @Test fun statusRules() {
        val now = System.currentTimeMillis()
        // "PEN" is labelled PEN when the text says Penalties or a live flag is set. Without the
        // flag it is labelled FT.
        assertEquals("PEN", parse("""{"status": "Penalties"}""").timeLabel)
        assertEquals("PEN", parse("""{"status": "PEN", "live": true}""").timeLabel)
        assertEquals("FT", parse("""{"status": "PEN"}""").timeLabel)
        // Half time at 45 minutes counts as live and not finished.
        parse("""{"status": "HT", "elapsed": 45}""").let { assertTrue(it.halfTime && it.live && !it.finished); assertEquals("HT", it.timeLabel) }
        assertEquals("LIVE", parse("""{"status": "2H", "live": true}""").timeLabel)
        // A scheduled status outweighs a stray live flag.
        assertFalse(parse("""{"status": "Not Started", "live": true}""").live)
        // A not-started match whose kickoff, given in epoch milliseconds, is two minutes away
        // already shows the live badge and the label LIVE.
        parse("""{"status": "NS", "kickoff": ${now + 120_000}}""").let {
            assertTrue(it.kickoffLiveSoon && it.liveBadge)
            assertEquals("LIVE", it.timeLabel)
        }
        val later = now + 3_600_000
        parse("""{"status": "NS", "kickoff": $later}""").let {
            assertFalse(it.liveBadge)
            // An hour ahead, the label is the kickoff in HH:mm. The expected value uses the same
            // default-locale formatter, so it follows the device time zone.
            assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(later)), it.timeLabel)
        }
        // With no kickoff and no live state, the label is an em dash, while "Postponed" is shown
        // as given.
        assertEquals("—", parse("""{"status": "NS"}""").timeLabel)
        assertEquals("Postponed", parse("""{"status": "Postponed"}""").timeLabel)
        // Even an empty object yields an id, here "Home_Away".
        assertEquals("Home_Away", parse("{}").id)
    }
}
