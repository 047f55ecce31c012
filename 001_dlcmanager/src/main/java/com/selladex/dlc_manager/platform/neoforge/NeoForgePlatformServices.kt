/*
 * Supplies the NeoForge implementation of PlatformServices.Provider: game and config paths, mod
 * lookups, loader and game version, language and the local player's identity. init registers an
 * instance through PlatformServices.setProvider, so it has to run before other code asks
 * PlatformServices for these values. Client-only lookups check FMLEnvironment.dist first and
 * return "en_us" or an empty string on a dedicated server or when the lookup throws.
 */
package com.selladex.dlc_manager.platform.neoforge

import com.selladex.dlc_manager.platform.PlatformServices
import net.minecraft.SharedConstants
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.fml.loading.moddiscovery.ModFileInfo
import java.nio.file.Files
import java.nio.file.Path

/** NeoForge 平台服务 */
class NeoForgePlatformServices : PlatformServices.Provider {
    override fun gameDir(): Path = FMLPaths.GAMEDIR.get()
    override fun configDir(): Path = FMLPaths.CONFIGDIR.get()
    override fun isModLoaded(modId: String?): Boolean = ModList.get().isLoaded(modId)
    override fun isDedicatedServer(): Boolean = FMLEnvironment.dist === Dist.DEDICATED_SERVER

    /**
     * Tries the live client options first, then options.txt, then "en_us"; Throwable is caught
     * because the client may not be set up yet.
     */
    override fun languageCode(): String {
        if (FMLEnvironment.dist !== Dist.CLIENT) return "en_us"
        try {
            return Minecraft.getInstance().options.languageCode
        } catch (t: Throwable) {
        }
        return readLangFromOptions() ?: "en_us"
    }

    /** 客户端选项不可用时，从 options.txt 读取语言 */
    private fun readLangFromOptions(): String? {
        try {
            val file = gameDir().resolve("options.txt")
            if (!Files.exists(file)) return null
            // The first line starting with "lang:" decides the result, and later ones are ignored.
            for (line in Files.readAllLines(file)) {
                if (line != null && line.startsWith("lang:")) {
                    // For "lang:zh_cn" this yields "zh_cn"; "lang:" with only spaces yields null,
                    // so languageCode falls back to "en_us".
                    return line.substring(5).trim().ifEmpty { null }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return null
    }

    override fun loaderName(): String = "NeoForge"

    override fun mcVersion(): String {
        try {
            return SharedConstants.getCurrentVersion().getName()
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Returns an empty string when no mod with this id is loaded.
     */
    override fun modVersion(modId: String?): String {
        val mod = ModList.get().getModContainerById(modId)
        return mod.map { c -> c.getModInfo().getVersion().toString() }.orElse("")
    }

    override fun modFilePath(modId: String?): Path? {
        val mod = ModList.get().getModContainerById(modId)
            .map { c -> c.getModInfo().getOwningFile() as ModFileInfo }
        // A mod that is not loaded gives null, not an exception.
        if (mod.isEmpty) return null
        try {
            return mod.get().getFile().filePath
        } catch (e: Exception) {
            return null
        }
    }

    override fun playerName(): String {
        if (FMLEnvironment.dist !== Dist.CLIENT) return ""
        try {
            // No player exists outside a world, for example on the title screen, so the result is
            // empty.
            val player = currentPlayer() ?: return ""
            val name = player.gameProfile.getName()
            return if (name != null) name else ""
        } catch (t: Throwable) {
            return ""
        }
    }

    override fun playerUuid(): String {
        if (FMLEnvironment.dist !== Dist.CLIENT) return ""
        try {
            val player = currentPlayer() ?: return ""
            val id = player.gameProfile.getId()
            return if (id != null) id.toString() else ""
        } catch (t: Throwable) {
            return ""
        }
    }

    private fun currentPlayer(): LocalPlayer? = Minecraft.getInstance().player

    companion object {
        @JvmStatic
        fun init() {
            // Installs a fresh provider; later calls to PlatformServices go through this instance.
            PlatformServices.setProvider(NeoForgePlatformServices())
        }
    }
}
