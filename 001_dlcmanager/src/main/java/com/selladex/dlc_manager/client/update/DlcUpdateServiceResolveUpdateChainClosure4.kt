/*
 * Compares two version strings with DlcUpdateService.compareVersion, and a receiver of any other
 * type fails the cast.
 */
package com.selladex.dlc_manager.client.update

internal class DlcUpdateServiceResolveUpdateChainClosure4(private val receiver: Any) : (String, String) -> Int {
    override fun invoke(first: String, second: String): Int {
        return (receiver as DlcUpdateService).compareVersion(first, second)
    }
}
