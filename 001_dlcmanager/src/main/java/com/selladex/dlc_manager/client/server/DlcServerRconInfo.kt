/*
 * Reports whether a server's remote console is enabled, its port, and whether a password is set,
 * without holding the password.
 */
package com.selladex.dlc_manager.client.server

class DlcServerRconInfo {
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var port: Int = 0
    @JvmField
    var passwordSet: Boolean = false
}
