package com.selladex.dlc_manager.client.server

import java.util.concurrent.ConcurrentHashMap

/** The last server info fetched per server entry key ("host:port"). */
object DlcServerCache {
    private val INFOS = ConcurrentHashMap<String, DlcServerInfo>()

    @JvmStatic
    fun put(key: String?, info: DlcServerInfo?) {
        if (key.isNullOrBlank() || info == null) return
        INFOS[key] = info
    }
}
