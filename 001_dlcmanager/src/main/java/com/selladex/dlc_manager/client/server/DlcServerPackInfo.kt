/*
 * Metadata for one pack archive: its path, order key, file name, identity and version, display
 * text, authors, links, an icon kept as a Base64 string, a format label, and its installed state.
 * installed and installedVersion are set separately, so an entry can be installed while its
 * version is null.
 */
package com.selladex.dlc_manager.client.server

class DlcServerPackInfo {
    @JvmField
    var archivePath: String? = null
    @JvmField
    var orderKey: String? = null
    @JvmField
    var fileName: String? = null
    @JvmField
    var identifier: String? = null
    @JvmField
    var version: String? = null
    @JvmField
    var displayName: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var authors: List<String>? = null
    @JvmField
    var links: Map<String, String>? = null
    @JvmField
    var iconBase64: String? = null
    @JvmField
    var format: String? = null
    @JvmField
    var installed: Boolean = false
    @JvmField
    var installedVersion: String? = null
}
