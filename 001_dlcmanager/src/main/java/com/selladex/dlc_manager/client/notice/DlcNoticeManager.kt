/*
 * Opens DlcNoticeScreen from three entry points. Each asks DlcNoticeRuntime for a config that
 * passes its rule and returns false when none does, leaving the caller free to continue.
 */
package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import kotlin.jvm.JvmStatic
import net.minecraft.class_310
import net.minecraft.class_437

object DlcNoticeManager {

    @JvmStatic
    fun showFromTitle(parent: class_437?): Boolean {
        val config = DlcNoticeRuntime.consumeTitleNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun tryShowFromManager(parent: class_437?): Boolean {
        val config = DlcNoticeRuntime.consumeManagerNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun forceShow(parent: class_437?): Boolean {
        val config = DlcNoticeRuntime.forceNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun isNoticeEnabled(): Boolean {
        return DlcNoticeRuntime.isNoticeEnabled()
    }

    /**
     * Hands a new DlcNoticeScreen to method_1507 on the object from class_310.method_1551(),
     * passing parent along; this always returns true.
     */
    private fun openNotice(parent: class_437?, config: DlcNoticeConfig): Boolean {
        val client = class_310.method_1551()
        client.method_1507(DlcNoticeScreen(parent, config))
        return true
    }
}
