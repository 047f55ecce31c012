/*
 * Download progress of one remote item: its key and names, byte counts, and its done, success and
 * error outcome.
 */
package com.selladex.dlc_manager.client.server

class DlcServerRemoteItem {
    @JvmField
    var key: String? = null
    @JvmField
    var name: String? = null
    /**
     * Starts as an empty map, not null.
     */
    @JvmField
    var displayNames: Map<String, String> = emptyMap()
    @JvmField
    var totalBytes: Long = 0
    @JvmField
    var downloadedBytes: Long = 0
    @JvmField
    var done: Boolean = false
    @JvmField
    var success: Boolean = false
    @JvmField
    var error: String? = null
}
