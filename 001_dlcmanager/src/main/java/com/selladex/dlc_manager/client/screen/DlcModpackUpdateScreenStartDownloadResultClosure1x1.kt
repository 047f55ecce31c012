/*
 * Adapts DlcModpackUpdateScreen.onProgress to the update service's ProgressListener and passes
 * every argument through unchanged. Equality and hash both come from the bound reference
 * screen::onProgress. equals also requires the other object to be both a ProgressListener and a
 * FunctionAdapter.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService

import kotlin.jvm.internal.FunctionAdapter

internal class DlcModpackUpdateScreenStartDownloadResultClosure1x1(private val screen: DlcModpackUpdateScreen) :
    DlcPackReleaseUpdateService.ProgressListener, FunctionAdapter {
    override fun onProgress(current: Int, total: Int, stage: String?, downloaded: Long, size: Long, percent: Float) {
        this.screen.onProgress(current, total, stage, downloaded, size, percent)
    }

    override fun getFunctionDelegate(): kotlin.Function<*> {
        return screen::onProgress
    }

    override fun equals(other: Any?): Boolean {
        return other is DlcPackReleaseUpdateService.ProgressListener && other is FunctionAdapter &&
            this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }
}
