/*
 * Describes one app menu entry built from JSON. The type string maps to MenuItemType, with UNKNOWN
 * for anything unlisted. Titles are kept per locale key, and the icon text becomes a base64 PNG
 * data URI. getTitle resolves a title through a chain of locale fallbacks.
 */
package com.cynovik.sdk.core.model

import android.net.Uri
import com.cynovik.sdk.core.LfyMaster
import org.json.JSONException
import org.json.JSONObject

data class MenuItem(
    val id: Int,
    val menuType: MenuItemType,
    val titles: Map<String, String>,
    val icon: Uri?,
    val blogId: Int?,
    val url: String?,
    var menuSize: Float = 1.0f
) {
    /**
     * menu_size is clamped to the range 0 to 1, so 1.5 becomes 1.0, -0.2 becomes 0.0 and a missing
     * value gives 1.0. A missing blog_id becomes 0, not null.
     */
    constructor(obj: JSONObject) : this(
        obj.optInt("id"),
        menuTypeOf(obj.optString("menu_type")),
        titlesOf(obj.optJSONObject("title")),
        iconOf(obj.optString("icon")),
        obj.optInt("blog_id"),
        obj.optString("url"),
        minOf(1.0f, obj.optDouble("menu_size", 1.0).toFloat()).coerceAtLeast(0.0f)
    )

    /**
     * Tries the requested locale, then the default locale, then "en", then any stored title. An
     * empty map throws NoSuchElementException.
     */
    fun getTitle(locale: String): String = titles[locale]
        ?: titles[LfyMaster.getInstance().defaultLocale]
        ?: titles["en"]
        ?: titles.values.first()

    companion object {
        private fun menuTypeOf(s: String?) = when (s) {
            "TYPE_LOGOUT" -> MenuItemType.LOGOUT
            "TYPE_SCOREBOARD" -> MenuItemType.SCOREBOARD
            "TYPE_DELETE_CONTENT" -> MenuItemType.DELETE_CONTENT
            "TYPE_SERVICES" -> MenuItemType.SERVICES
            "TYPE_URL" -> MenuItemType.URL
            "TYPE_BLOG" -> MenuItemType.BLOG
            "TYPE_MAP" -> MenuItemType.MAP
            "TYPE_GUIDES" -> MenuItemType.GUIDES
            "TYPE_REDEEM_CODE" -> MenuItemType.REDEEM
            "TYPE_RATE_APP" -> MenuItemType.RATE_APP
            else -> MenuItemType.UNKNOWN
        }

        private fun titlesOf(obj: JSONObject): Map<String, String> {
            val titles = mutableMapOf<String, String>()
            for (key in obj.keys()) {
                // A title value that is not a string throws ClassCastException and aborts
                // construction.
                val value = obj[key] as String
                titles[key] = value
            }
            return titles
        }

        private fun iconOf(s: String?) = s?.let {
            Uri.parse("data:image/png;base64,$it")
        }
    }
}
