/*
 * Lists the two apply modes, each paired with a label lookup key.
 */
package com.selladex.dlc_manager.core

enum class DlcApplyMode(val labelKey: String) {
    RESTART_ONLY("dlc_manager.apply_mode.restart_load"),
    TRY_HOT_RELOAD("dlc_manager.apply_mode.reload_resources")
}
