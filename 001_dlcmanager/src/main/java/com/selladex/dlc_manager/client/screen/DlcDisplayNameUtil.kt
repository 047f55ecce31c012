/*
 * Turns a DlcItem or an identifier into the name shown to the user, choosing from the item's
 * displayNames by the CrossPlatformRuntime language code, then en_us, then the first entry. An
 * identifier with no item in DlcRuntimeState is returned unchanged. An item without display names
 * falls back to its name or to the given identifier.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

object DlcDisplayNameUtil {
    @JvmStatic
    fun resolveDisplayName(item: DlcItem?): String {
        if (item == null) {
            return ""
        }
        return resolveDisplayName(item, item.name)
    }

    @JvmStatic
    fun resolveDisplayName(identifier: String?): String {
        // A null or blank identifier returns an empty string without any lookup.
        if (identifier.isNullOrBlank()) {
            return ""
        }
        val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: return identifier
        return resolveDisplayName(item, identifier)
    }

    private fun resolveDisplayName(item: DlcItem, fallback: String?): String {
        val names = item.displayNames
        if (names.isNullOrEmpty()) {
            return fallback ?: ""
        }
        val lang = CrossPlatformRuntime.languageCode()
        return when {
            names.containsKey(lang) -> names[lang] ?: ""
            names.containsKey("en_us") -> names["en_us"] ?: ""
            else -> names.values.firstOrNull() ?: fallback ?: ""
        }
    }
}
