/*
 * Screens implementing this can save a return position; remember() forwards to them and ignores
 * null or other screens.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.class_437

interface DlcReturnPositionHost {
    fun rememberReturnPosition()

    companion object {
        @JvmStatic
        fun remember(screen: class_437?) {
            if (screen is DlcReturnPositionHost) {
                screen.rememberReturnPosition()
            }
        }
    }
}
