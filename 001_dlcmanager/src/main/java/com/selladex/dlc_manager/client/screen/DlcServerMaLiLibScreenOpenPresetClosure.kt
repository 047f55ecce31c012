package com.selladex.dlc_manager.client.screen

/**
 * Preset manager screen that calls refreshAfterPresetChange on its DlcServerMaLiLibScreen in
 * method_25419, before the inherited handling.
 */
class DlcServerMaLiLibScreenOpenPresetClosure(private val screen: DlcServerMaLiLibScreen) : DlcPresetManagerScreen(screen) {

    override fun method_25419() {
        screen.refreshAfterPresetChange()
        super.method_25419()
    }
}
