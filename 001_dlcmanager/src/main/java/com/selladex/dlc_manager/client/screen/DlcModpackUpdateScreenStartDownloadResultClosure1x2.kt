/*
 * Exposes an AtomicBoolean as the update service's CancelChecker. isCanceled reads the flag on
 * each call, so a value set from another thread is seen by the next check. Equality and hash
 * follow the bound reference canceled::get.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.FunctionAdapter

internal class DlcModpackUpdateScreenStartDownloadResultClosure1x2(private val canceled: AtomicBoolean) :
    DlcPackReleaseUpdateService.CancelChecker, FunctionAdapter {
    override fun isCanceled(): Boolean {
        return this.canceled.get()
    }

    override fun getFunctionDelegate(): kotlin.Function<*> {
        return canceled::get
    }

    override fun equals(other: Any?): Boolean {
        return other is DlcPackReleaseUpdateService.CancelChecker && other is FunctionAdapter &&
            this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }
}
