/*
 * Host, port and password used to reach a server's remote console.
 */
package com.selladex.dlc_manager.client.server

class DlcServerRconConfig {
    @JvmField
    var host: String? = null
    @JvmField
    var port: Int = 0
    @JvmField
    var password: String? = null
}
