package com.selladex.dlc_manager

import com.selladex.dlc_manager.bootstrap.DlcBootstrap
import com.selladex.dlc_manager.platform.fabric.FabricPlatformServices
import com.selladex.dlc_manager.server.DlcServerCommands
import com.selladex.dlc_manager.world.DlcWorldSync
import net.fabricmc.api.ModInitializer

/**
 * Main entry point for DLC Manager on Fabric.
 * Handles common (client and server) initialization.
 */
class DlcManager : ModInitializer {

    companion object {
        const val MOD_ID = "dlc_manager"
    }

    /**
     * Platform services are initialized before core bootstrap, and core before world sync and
     * server commands. Keep this order when adding steps.
     */
    override fun onInitialize() {
        // Initialize Fabric-specific platform services
        FabricPlatformServices.init()

        // Run common initialization logic
        DlcBootstrap.initializeCore()

        // Register world sync and server commands
        DlcWorldSync.register()
        // Registers server commands. The client-side /dlcmanager tree is registered separately in
        // DlcManagerClient.
        DlcServerCommands.register()
    }
}
