/*
 * Lists the three preset states and whether each counts as enabled; PART counts as enabled. It
 * also converts each state to and from its text in the state file.
 */
package com.selladex.dlc_manager.client.preset

import java.util.Locale

enum class DlcPresetStatus(
    val isEnabled: Boolean
) {
    ON(true),
    PART(true),
    OFF(false);

    fun toConfigValue(): String {
        return when (this) {
            ON -> "On"
            PART -> "Part"
            OFF -> "Off"
        }
    }

    companion object {
        @JvmStatic
        fun fromString(raw: String?): DlcPresetStatus {
            if (raw == null) {
                return OFF
            }
            return when (raw.trim().lowercase(Locale.ROOT)) {
                "on" -> ON
                "off" -> OFF
                "part" -> PART
                else -> OFF
            }
        }
    }
}
