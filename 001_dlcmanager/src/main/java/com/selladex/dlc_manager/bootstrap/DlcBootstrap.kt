/*
 * Runs the mod's core startup steps and, apart from on a dedicated server, reaches a client
 * entrypoint by reflection. initializeCore applies any pending self-update, loads either the
 * server or the client config, and then loads the DLC state config.
 */
package com.selladex.dlc_manager.bootstrap

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

object DlcBootstrap {

    @JvmStatic
    fun initializeCore() {
        // Runs before any config is loaded, so the loaders below only see what exists after the
        // update step.
        DlcSelfUpdateService.applyPendingUpdate()

        if (CrossPlatformRuntime.isDedicatedServer())
        {
            DlcConfig.loadServer()
        }
        else
        {
            DlcConfig.loadClient()
        }

        DlcStateConfig.load()
    }

    @JvmStatic
    fun <T> initializeClientEntrypoint(
        modBusClass: Class<T>,
        modBus: T
    ) {
        if (CrossPlatformRuntime.isDedicatedServer()) return

        try {
            val clientClass = Class.forName(
                "com.selladex.dlc_manager.DlcManagerClient"
            )

            // getMethod matches the declared parameter type exactly, so modBusClass must be that
            // type and not a subtype of it.
            val initMethod = clientClass.getMethod(
                "init",
                modBusClass
            )

            // The null receiver only works if init is static; any exception thrown inside init is
            // also caught below.
            initMethod.invoke(
                null,
                modBus
            )
        } catch (e: Throwable) {
            // Client entrypoint missing or failing: ignored
        }
    }
}
