/*
 * Lets Mod Menu open the DLC config screen.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.client.screen.DlcConfigScreen
import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

class ModMenuCompat : ModMenuApi {
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> {
        // Each call builds a new DlcConfigScreen from the parent screen that Mod Menu passes in.
        return ConfigScreenFactory { parent -> DlcConfigScreen(parent) }
    }
}
