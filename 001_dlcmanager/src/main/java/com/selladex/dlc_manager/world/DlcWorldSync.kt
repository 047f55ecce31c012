package com.selladex.dlc_manager.world

import com.selladex.dlc_manager.client.core.DlcZipUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.server.DlcServerApi
import com.selladex.dlc_manager.server.DlcServerService
import com.mojang.logging.LogUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer

/**
 * Ties DLC Manager to the server's lifetime: when a server (dedicated or integrated) has started, the world's datapacks
 * folder is brought in line with the data-pack DLCs (enabled ones copied in from the folder DlcApplier puts them in,
 * disabled ones removed; packs added by hand are left alone), then the DLC server service and the local API start;
 * they stop with the server.
 */
object DlcWorldSync {
    private val LOGGER = LogUtils.getLogger()

    @JvmStatic
    fun register() {
        ServerLifecycleEvents.SERVER_STARTED.register(ServerLifecycleEvents.ServerStarted { server ->
            syncDatapacks(server)
            DlcServerApi.start(server)
            DlcServerService.start(server)
        })
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerLifecycleEvents.ServerStopping { server ->
            DlcServerService.stop()
            // On a client the local API keeps running after the integrated server stops, without a server.
            if (server.method_3816()) DlcServerApi.stop() else DlcServerApi.start(null)
        })
    }

    /** Syncs the data-pack DLCs into the server's world; true when a pack was copied or removed. */
    @JvmStatic
    fun syncDatapacks(server: MinecraftServer): Boolean {
        val worldPacks = server.method_27050(class_5218.field_24186).toAbsolutePath().normalize()
        val staging = DlcPaths.datapackStagingDir().toAbsolutePath().normalize()
        if (worldPacks == staging) return false
        var changed = false
        for (item in DlcScanner().scan()[DlcType.DATA_PACK].orEmpty()) {
            val source = item.sourcePath ?: continue
            val name = source.fileName.toString()
            val target = worldPacks.resolve(name)
            try {
                if (item.enabled) {
                    changed = copyTree(staging.resolve(name).takeIf { Files.exists(it) } ?: source, target) || changed
                } else if (Files.exists(target)) {
                    DlcZipUtil.deleteRecursive(target)
                    changed = true
                }
            } catch (e: IOException) {
                LOGGER.warn("Could not sync data pack {} into the world: {}", name, e.toString())
            }
        }
        if (changed) LOGGER.info("Synced data-pack DLCs into {}", worldPacks)
        return changed
    }

    // Copies files that are missing or differ in size or modification time.
    private fun copyTree(source: Path, target: Path): Boolean {
        var changed = false
        Files.walk(source).use { paths ->
            for (path in paths.iterator()) {
                val dest = target.resolve(source.relativize(path).toString())
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest)
                    continue
                }
                if (Files.isRegularFile(dest) && Files.size(dest) == Files.size(path) &&
                    Files.getLastModifiedTime(dest) == Files.getLastModifiedTime(path)
                ) continue
                Files.createDirectories(dest.parent)
                Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                changed = true
            }
        }
        return changed
    }
}
