/*
 * Keeps the saved server list and last-selected key in one process-wide object, stored in a
 * "servers" file under the dlc_manager config folder through DlcDcConfigIO and Gson. load replaces
 * all state from disk, the mutators change only memory, and save writes memory back, so edits are
 * lost unless save follows.
 */
package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object DlcServerList {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private var configPath: Path? = null
    private var entries: MutableList<DlcServerEntry> = ArrayList()
    private var lastSelectedKey: String? = null

    @JvmStatic
    fun load() {
        val dir = CrossPlatformRuntime.configDir().resolve("dlc_manager")
        configPath = DlcDcConfigIO.toDcPath(dir.resolve("servers"))
        // Resetting before reading means a missing, empty or unparsable file leaves no entries and
        // no selection, not stale data.
        entries = ArrayList()
        lastSelectedKey = null
        val path = configPath ?: return
        if (!Files.exists(path)) return
        // Any exception from reading or mapping is caught here, so load does not throw on bad file
        // content.
        try {
            val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return
            val data = gson.fromJson(root, DlcServerListData::class.java)
            if (data != null && data.servers != null) {
                // Null elements are dropped, and lastSelected is kept only when a servers array
                // exists.
                entries.addAll(data.servers!!.filterNotNull())
                lastSelectedKey = data.lastSelected
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun save() {
        // Lets save run before load by computing the same path.
        if (configPath == null) {
            val dir = CrossPlatformRuntime.configDir().resolve("dlc_manager")
            configPath = DlcDcConfigIO.toDcPath(dir.resolve("servers"))
        }
        val path = configPath ?: return
        try {
            // Only IOException is caught; other exceptions reach the caller.
            Files.createDirectories(path.parent)
            val data = DlcServerListData()
            data.servers = entries
            data.lastSelected = lastSelectedKey
            val root = gson.toJsonTree(data).asJsonObject
            DlcDcConfigIO.write(path, root, DlcDcConfigIO.Layout.GENERIC)
        } catch (e: IOException) {
        }
    }

    @JvmStatic
    fun getEntries(): List<DlcServerEntry> {
        // Returns a copy, so changes to it do not touch the stored list.
        return entries.toList()
    }

    @JvmStatic
    fun setEntries(list: List<DlcServerEntry?>?) {
        // A null list clears all entries.
        entries = ArrayList(list?.filterNotNull() ?: emptyList())
    }

    @JvmStatic
    fun addEntry(entry: DlcServerEntry?) {
        if (entry == null) return
        // There is no duplicate check, so a second entry with the same host:port key can be added.
        entries.add(entry)
    }

    @JvmStatic
    fun removeEntry(key: String?) {
        if (key == null || key.isBlank()) return
        // Matches on getKey, so "a:25565" removes every entry with that host and port, whatever
        // its name.
        entries.removeIf { e -> key == e.getKey() }
    }

    @JvmStatic
    fun getLastSelectedKey(): String? {
        return lastSelectedKey
    }

    @JvmStatic
    fun setLastSelectedKey(key: String?) {
        // The key is not checked against entries and may name a server that is no longer listed.
        lastSelectedKey = key
    }

    private class DlcServerListData {
        var servers: List<DlcServerEntry?>? = null
        var lastSelected: String? = null
    }
}
