/*
 * Gives Java callers static entry points over DlcRemoteRuntime. Most methods forward directly, and
 * tryShowFromManager opens the remote download screen only when the runtime reports missing
 * entries.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen
import net.minecraft.class_310
import net.minecraft.class_437

object DlcRemoteManager {
    @JvmStatic
    fun tryShowFromManager(parent: class_437?): Boolean {
        val missing = DlcRemoteRuntime.pollMissingForManagerPrompt()
        if (missing.isEmpty()) {
            return false
        }
        // Returns true only after passing a DlcRemoteDownloadScreen, built from the parent and the
        // polled list, to method_1507 on the method_1551 instance. An empty poll returns false and
        // shows nothing.
        class_310.method_1551().method_1507(DlcRemoteDownloadScreen(parent, missing))
        return true
    }

    @JvmStatic
    fun hasMissing(): Boolean {
        return DlcRemoteRuntime.hasMissing()
    }

    @JvmStatic
    fun hasMissingDlcPacks(): Boolean {
        return DlcRemoteRuntime.hasMissingDlcPacks()
    }

    @JvmStatic
    fun collectMissing(): List<DlcRemoteEntry> {
        return DlcRemoteRuntime.collectMissing()
    }

    @JvmStatic
    fun collectMissingDlcPacks(): List<DlcRemoteEntry> {
        return DlcRemoteRuntime.collectMissingDlcPacks()
    }

    @JvmStatic
    fun updateFileNameKey(entry: DlcRemoteEntry?, fileName: String?) {
        DlcRemoteRuntime.updateFileNameKey(entry, fileName)
    }
}
