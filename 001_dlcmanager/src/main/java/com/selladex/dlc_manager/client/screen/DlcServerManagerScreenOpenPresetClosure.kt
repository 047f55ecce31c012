package com.selladex.dlc_manager.client.screen

/**
 * Preset manager screen that calls applyPresetOverrides on its DlcServerManagerScreen in
 * method_25419, before the inherited handling.
 */
class DlcServerManagerScreenOpenPresetClosure(private val screen: DlcServerManagerScreen) : DlcPresetManagerScreen(screen) {

    override fun method_25419() {
        screen.applyPresetOverrides()
        super.method_25419()
    }
}
