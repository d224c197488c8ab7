/*
 * The app's configuration at Ad-Maven: the partner SDK's app id and key, and the placements the
 * app may show. MibeTroConfigParser reads it from the sdk_config answer, MibeTroConfigFetcher
 * fetches that answer, and MibeTroManifest reads the app id it is fetched for.
 */
package com.mibetro.ads

import android.content.Context
import android.content.pm.PackageManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal data class MibeTroConfig(
    val partnerAppId: String,
    val partnerAppKey: String,
    val placements: List<Placement>,
) {
    data class Placement(val format: MibeTroAdFormat, val placementId: String, val unitId: String)

    /** The interstitial placement. */
    fun defaultPlacement(): Placement? = placements.firstOrNull { it.format == MibeTroAdFormat.INTERSTITIAL }

    fun rewardedPlacement(): Placement? = placements.firstOrNull { it.format == MibeTroAdFormat.REWARDED }
}

internal object MibeTroConfigParser {
    /** Throws when the answer is refused or lacks the partner's credentials; unknown formats are skipped. */
    fun parse(json: String): MibeTroConfig {
        val root = JSONObject(json)
        check(root.optBoolean("success")) { root.optString("message").ifBlank { "config refused" } }
        val partner = root.getJSONObject("partner")
        val appId = partner.getString("app_id").trim()
        val appKey = partner.getString("app_key").trim()
        check(appId.isNotEmpty() && appKey.isNotEmpty()) { "partner credentials missing" }
        val items = root.optJSONArray("placements")
        val placements = (0 until (items?.length() ?: 0)).mapNotNull { index ->
            val item = items?.optJSONObject(index) ?: return@mapNotNull null
            val format = MibeTroAdFormat.values().firstOrNull { it.name.equals(item.optString("format"), true) }
            val placementId = item.optString("placement_id")
            val unitId = item.optString("unit_id")
            if (format == null || placementId.isBlank() || unitId.isBlank()) null
            else MibeTroConfig.Placement(format, placementId, unitId)
        }
        return MibeTroConfig(appId, appKey, placements)
    }
}

internal object MibeTroConfigFetcher {
    /** GETs the config for appId over HTTPS; anything but 200 throws. */
    fun fetch(url: String, appId: String): String {
        val target = URL("$url?app_id=${URLEncoder.encode(appId, "UTF-8")}")
        check(target.protocol == "https") { "config must be fetched over HTTPS" }
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            check(code == 200) { "HTTP $code" }
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}

internal object MibeTroManifest {
    /** The com.mibetro.ads.APP_ID meta-data of the app's manifest, or null. */
    fun readMibeTroAppId(context: Context): String? = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("com.mibetro.ads.APP_ID")?.toString()
    }.getOrNull()
}
