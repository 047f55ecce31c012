/*
 * Provides static entry points, callable from Java through @JvmStatic, that consult
 * DlcUpdateRuntime and then open the update prompt or update manager screen. Each prompt is marked
 * in the runtime before its screen is passed to method_1507 on the object from
 * class_310.method_1551().
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import kotlin.jvm.JvmStatic
import net.minecraft.class_310
import net.minecraft.class_437

object DlcUpdateClient {

    @JvmStatic
    fun tryShowFromTitle(parent: class_437?): Boolean {
        // With no candidate from the runtime, nothing is shown and false is returned.
        val result = DlcUpdateRuntime.pollTitlePromptCandidate() ?: return false
        showPrompt(parent, result, true)
        return true
    }

    @JvmStatic
    fun isPrompted(): Boolean = DlcUpdateRuntime.isPrompted()

    @JvmStatic
    fun markPrompted() {
        DlcUpdateRuntime.markPrompted()
    }

    @JvmStatic
    fun showPrompt(parent: class_437?, result: DlcUpdateService.UpdateCheckResult?) {
        // Only the title path passes true for allowSkipThisUpdate; this overload passes false.
        showPrompt(parent, result, false)
    }

    @JvmStatic
    fun showPrompt(parent: class_437?, result: DlcUpdateService.UpdateCheckResult?, allowSkipThisUpdate: Boolean) {
        DlcUpdateRuntime.markPrompted()
        class_310.method_1551().method_1507(
            DlcUpdatePromptScreen(parent, result, allowSkipThisUpdate)
        )
    }

    @JvmStatic
    fun openUpdateManager(parent: class_437?) {
        // Does nothing unless the runtime reports the manager as enabled.
        if (!DlcUpdateRuntime.isUpdateManagerEnabled()) return
        class_310.method_1551().method_1507(DlcUpdateManagerScreen(parent))
    }
}
