/*
 * Describes one server-side item: its ids, path, type and enabled state, display names and tips
 * keyed by string, and dependency and conflict lists. Every collection here is nullable, so
 * readers must handle null as well as empty.
 */
package com.selladex.dlc_manager.client.server

class DlcServerItem {
    @JvmField
    var id: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var identifier: String? = null
    @JvmField
    var path: String? = null
    @JvmField
    var type: String? = null
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var displayNames: Map<String, String>? = null
    @JvmField
    var tips: Map<String, String>? = null
    @JvmField
    var dependencies: List<String>? = null
    @JvmField
    var conflicts: List<String>? = null
    @JvmField
    var allowEnableByAll: Boolean = false
    @JvmField
    var alarm: Boolean = false
}
