/*
 * Holds one saved server's connection and remote-console settings, and derives a display label and
 * an identity key from host and port.
 */
package com.selladex.dlc_manager.client.server

class DlcServerEntry {
    @JvmField
    var name: String? = null
    @JvmField
    var host: String? = null
    @JvmField
    var port: Int = 0
    @JvmField
    var password: String? = null
    @JvmField
    var useTcp: Boolean = true
    @JvmField
    var rconPort: Int = 25575
    @JvmField
    var rconPassword: String? = ""

    /**
     * Returns name when it has non-blank text, otherwise host:port; a null name with host "a" and
     * port 25565 gives "a:25565".
     */
    fun getDisplayName(): String {
        if (!name.isNullOrBlank()) {
            return name!!
        }
        return (host ?: "") + ":" + port
    }

    /**
     * The key ignores name, so entries with the same host and port share a key and are removed
     * together.
     */
    fun getKey(): String {
        return (host ?: "") + ":" + port
    }
}
