/*
 * Works out a country code and continent code for the device. The network country, then the SIM
 * country, then the default locale's country are tried in order, and a telephony getter that
 * throws counts as absent.
 */
package com.cymera.app

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

data class RbtvRegion(val country: String, val continent: String) {
    companion object {
        fun detect(context: Context): RbtvRegion {
            val phone = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // First candidate that is a two-letter code of a known continent wins
            return listOf(
                runCatching { phone?.networkCountryIso }.getOrNull(),
                runCatching { phone?.simCountryIso }.getOrNull(),
                Locale.getDefault().country
            ).firstNotNullOfOrNull { value ->
                value?.uppercase(Locale.ROOT)?.takeIf { it.matches(Regex("[A-Z]{2}")) }?.let { country ->
                    continentOf(country)?.let { continent -> RbtvRegion(country, continent) }
                }
            } ?: RbtvRegion("VN", "AS")
        }

        /**
         * Returns the first continent, in map order, whose set holds the code.
         */
        private fun continentOf(country: String): String? =
            countries.entries.firstOrNull { country in it.value }?.key

        /**
         * Each space-separated string becomes a set, so a lookup is a membership test per
         * continent.
         */
        private val countries = mapOf(
            "AF" to "DZ AO BJ BW BF BI CV CM CF TD KM CG CD CI DJ EG GQ ER SZ ET GA GM GH GN GW KE LS LR LY MG MW ML MR MU YT MA MZ NA NE NG RE RW SH ST SN SC SL SO ZA SS SD TZ TG TN UG EH ZM ZW",
            "AN" to "AQ BV HM TF GS",
            "AS" to "AF AM AZ BH BD BT BN KH CN CX CC IO GE HK IN ID IR IQ IL JP JO KZ KW KG LA LB MO MY MV MN MM NP KP PS OM PK PH QA SA SG KR LK SY TW TJ TH TL TR TM AE UZ VN YE",
            "EU" to "AX AL AD AT BY BE BA BG HR CY CZ DK EE FO FI FR DE GI GR GG VA HU IS IE IM IT JE XK LV LI LT LU MT MD MC ME NL MK NO PL PT RO RU SM RS SK SI ES SJ SE CH UA GB",
            "NA" to "AI AG AW BS BB BZ BM BQ VG CA KY CR CU CW DM DO SV GL GD GP GT HT HN JM MQ MX MS NI PA PR BL KN LC MF PM VC SX TT TC US VI",
            "OC" to "AS AU CK FJ PF GU KI MH FM NR NC NZ NU NF MP PW PG PN WS SB TK TO TV UM VU WF",
            "SA" to "AR BO BR CL CO EC FK GF GY PY PE SR UY VE"
        ).mapValues { it.value.split(" ").toSet() }
    }
}
