/*
 * One required item with its ids, names, tips and dependencies. It also carries flags for list
 * membership, visibility, removal by the user, file presence, and whether it needs an apply or has
 * had one, plus its file name. Its collections start empty and mutable rather than null.
 */
package com.selladex.dlc_manager.client.server

class DlcServerRequiredItem {
    @JvmField
    var id: String? = null
    @JvmField
    var identifier: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var displayNames: MutableMap<String, String> = HashMap()
    @JvmField
    var tips: MutableMap<String, String> = HashMap()
    @JvmField
    var dependencies: MutableList<String> = ArrayList()
    @JvmField
    var inList: Boolean = false
    @JvmField
    var hidden: Boolean = false
    @JvmField
    var userRemoved: Boolean = false
    @JvmField
    var hasFile: Boolean = false
    @JvmField
    var needsApply: Boolean = false
    @JvmField
    var applied: Boolean = false
    @JvmField
    var fileName: String? = null
}
