/*
 * One update: its name, old and new base and dlc versions, a hidden flag, and changelog text keyed
 * by string.
 */
package com.selladex.dlc_manager.client.server

class DlcServerUpdateInfo {
    @JvmField
    var name: String? = null
    @JvmField
    var baseOld: String? = null
    @JvmField
    var baseNew: String? = null
    @JvmField
    var dlcOld: String? = null
    @JvmField
    var dlcNew: String? = null
    @JvmField
    var hidden: Boolean = false
    @JvmField
    var changelog: Map<String, String>? = null
}
