/*
 * Mutable record of a server's reported versions, its item list, counts of missing items, and
 * optional modpack and update-repository links; items starts as an empty list rather than null.
 */
package com.selladex.dlc_manager.client.server

class DlcServerInfo {
    @JvmField
    var baseVersion: String? = null
    @JvmField
    var dlcVersion: String? = null
    @JvmField
    var items: List<DlcServerItem> = emptyList()
    @JvmField
    var remoteMissing: Int = 0
    @JvmField
    var requiredMissing: Int = 0
    @JvmField
    var hasRequired: Boolean = false
    @JvmField
    var hasTaczMod: Boolean = false
    @JvmField
    var modpackUrl: String? = null
    @JvmField
    var updateGitRepo: String? = null
}
