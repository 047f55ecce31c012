/*
 * Supplies the shared PlatformServices abstraction with Forge-backed answers: game and config
 * directories, mod presence, versions and file paths from the mod list, the client language, and
 * the local player's name and UUID. Calling init registers an instance as the provider.
 * Client-only lookups first check the distribution, and every lookup that can fail returns a
 * default ("en_us", empty string or null) instead of throwing.
 */
package com.selladex.dlc_manager.platform.forge

import com.selladex.dlc_manager.platform.PlatformServices
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic
import kotlin.jvm.optionals.getOrNull
import net.minecraft.SharedConstants
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.ModList
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.fml.loading.FMLPaths
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo

/**
 * Forge implementation. Registered explicitly from [init].
 */
class ForgePlatformServices : PlatformServices.Provider {

    override fun gameDir(): Path = FMLPaths.GAMEDIR.get()

    override fun configDir(): Path = FMLPaths.CONFIGDIR.get()

    override fun isModLoaded(modId: String?): Boolean = ModList.get().isLoaded(modId)

    override fun isDedicatedServer(): Boolean =
        FMLEnvironment.dist == Dist.DEDICATED_SERVER

    override fun languageCode(): String {
        // Dedicated servers never touch client classes and always report "en_us".
        if (FMLEnvironment.dist != Dist.CLIENT) return "en_us"
        // Catching Throwable also covers linkage errors from client classes, falling back to
        // options.txt and then "en_us".
        return try {
            Minecraft.m_91087_().f_91066_.f_92075_
        } catch (_: Throwable) {
            // Fall back to the value persisted in options.txt.
            readLangFromOptions() ?: "en_us"
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun readLangFromOptions(): String? = try {
        val optionsFile = gameDir().resolve("options.txt")
        if (Files.exists(optionsFile)) {
            Files.readAllLines(optionsFile)
                .firstOrNull { it.startsWith("lang:") }
                ?.substring(5)
                ?.trim()
                ?.ifEmpty { null }
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    override fun loaderName(): String = "Forge"

    override fun mcVersion(): String =
        try {
            // Any failure yields an empty version string.
            SharedConstants.m_183709_().m_132493_()
        } catch (_: Exception) {
            ""
        }

    /**
     * An unknown mod id gives an empty string rather than null.
     */
    override fun modVersion(modId: String?): String =
        ModList.get().getModContainerById(modId)
            .map { it.modInfo.version.toString() }
            .orElse("")

    /**
     * Null when the mod is not loaded or its file path lookup throws.
     */
    override fun modFilePath(modId: String?): Path? =
        ModList.get().getModContainerById(modId).map { it.modInfo.owningFile as ModFileInfo }
            .getOrNull()
            ?.let {
                try {
                    it.file.filePath
                } catch (_: Exception) {
                    null
                }
            }

    override fun playerName(): String {
        if (FMLEnvironment.dist != Dist.CLIENT) return ""
        return try {
            // No current player, or any failure, gives an empty name.
            currentPlayer()?.m_36316_()?.name ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    override fun playerUuid(): String {
        if (FMLEnvironment.dist != Dist.CLIENT) return ""
        return try {
            currentPlayer()?.m_36316_()?.id?.toString() ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Returns null when no player exists yet, which playerName and playerUuid turn into an empty
     * string.
     */
    private fun currentPlayer(): LocalPlayer? = Minecraft.m_91087_().f_91074_

    companion object {
        @JvmStatic
        fun init() {
            // Registers a newly created instance each time init runs.
            PlatformServices.setProvider(ForgePlatformServices())
        }
    }
}
