/*
 * Server update state: current base and dlc versions, a rollbackFrom value, modpack and repository
 * links, and history and available updates, both starting as empty lists.
 */
package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.client.update.DlcUpdateMeta

class DlcServerUpdateState {
    @JvmField
    var baseVersion: String? = null
    @JvmField
    var dlcVersion: String? = null
    @JvmField
    var rollbackFrom: String? = null
    @JvmField
    var modpackUrl: String? = null
    @JvmField
    var updateGitRepo: String? = null
    @JvmField
    var history: List<DlcUpdateMeta> = ArrayList()
    @JvmField
    var updates: List<DlcServerUpdateInfo> = ArrayList()
}
