/*
 * Fabric implementation of PlatformServices.Provider. init() installs a new instance, and
 * CrossPlatformRuntime calls then land here. Directory, mod and version queries go through
 * FabricLoader.getInstance(). Language and player queries read state through
 * class_310.method_1551() and return early unless the environment type is CLIENT. Methods that
 * touch game state catch failures and return "en_us", "" or null instead of throwing.
 */
package com.selladex.dlc_manager.platform.fabric

import com.selladex.dlc_manager.platform.PlatformServices
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import net.fabricmc.api.EnvType
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.class_155
import net.minecraft.class_310
import net.minecraft.class_746

class FabricPlatformServices : PlatformServices.Provider {
    override fun gameDir(): Path {
        return FabricLoader.getInstance().gameDir
    }

    override fun configDir(): Path {
        return FabricLoader.getInstance().configDir
    }

    override fun isModLoaded(modId: String?): Boolean {
        return FabricLoader.getInstance().isModLoaded(modId)
    }

    override fun isDedicatedServer(): Boolean {
        // Only EnvType.SERVER counts; any other environment type, including CLIENT, gives false.
        return FabricLoader.getInstance().environmentType == EnvType.SERVER
    }

    /**
     * Three-step fallback. Non-client environments get "en_us" at once. On a client, the value
     * from class_310.method_1551().field_1690.field_1883 is used. If that throws, the lang: line
     * of options.txt is tried, and "en_us" is used when that yields null too.
     */
    override fun languageCode(): String {
        if (FabricLoader.getInstance().environmentType != EnvType.CLIENT) {
            return "en_us"
        }
        // Throwable is caught, not just Exception, so linkage errors from these classes also fall
        // through to options.txt.
        try {
            return class_310.method_1551().field_1690.field_1883
        } catch (ignored: Throwable) {
        }
        return readLangFromOptions() ?: "en_us"
    }

    /**
     * Reads options.txt under gameDir() and returns the trimmed value of the first line that
     * starts with lang:. For example, "lang: de_de " yields "de_de". It returns null for a missing
     * file, a blank value, no lang: line, or any exception while reading.
     */
    private fun readLangFromOptions(): String? {
        try {
            val options: Path = gameDir().resolve("options.txt")
            if (!Files.exists(options)) {
                return null
            }
            for (line in Files.readAllLines(options)) {
                if (line.startsWith("lang:")) {
                    val value: String = line.substring("lang:".length).trim()
                    // Only the first lang: line counts: a blank value returns null without
                    // checking later lines.
                    return if (value.isEmpty()) null else value
                }
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    override fun loaderName(): String {
        return "Fabric"
    }

    override fun mcVersion(): String {
        return try {
            // Any Exception from this chain turns into "".
            class_155.method_16673().method_48019()
        } catch (e: Exception) {
            ""
        }
    }

    override fun modVersion(modId: String?): String {
        // An unknown id gives an empty Optional, which orElse maps to "" rather than null.
        return FabricLoader.getInstance().getModContainer(modId).map<String>{ container: ModContainer ->
            friendlyVersion(
                container
            )
        }.orElse("")
    }

    override fun modFilePath(modId: String?): Path? {
        val container: Optional<ModContainer> = FabricLoader.getInstance().getModContainer(modId)
        if (container.isEmpty()) {
            return null
        }

        return try {
            // Takes the first path of the container origin. An empty path list, or an exception
            // while reading the origin, gives null.
            container.get().origin.paths.stream().findFirst().orElse(null)
        } catch (e: Exception) {
            null
        }
    }

    override fun playerName(): String {
        if (FabricLoader.getInstance().environmentType != EnvType.CLIENT) {
            return ""
        }
        return try {
            // The elvis return makes a null currentPlayer() produce "" before method_7334() is
            // touched.
            val player: class_746 = currentPlayer() ?: return ""
            player.method_7334().name ?: ""
        } catch (ignored: Throwable) {
            ""
        }
    }

    override fun playerUuid(): String {
        if (FabricLoader.getInstance().environmentType != EnvType.CLIENT) {
            return ""
        }
        return try {
            val player: class_746 = currentPlayer() ?: return ""
            // A null id gives ""; otherwise the id's toString() is returned.
            if (player.method_7334().id == null) "" else player.method_7334().id.toString()
        } catch (ignored: Throwable) {
            ""
        }
    }


    /**
     * Only called after the CLIENT check in playerName and playerUuid, and inside their catch
     * blocks.
     */
    private fun currentPlayer(): class_746? {
        return class_310.method_1551().field_1724
    }

    private fun friendlyVersion(container: ModContainer): String {
        return container.metadata.version.friendlyString
    }

    companion object {
        /**
         * Until this runs, PlatformServices.get() serves DefaultProvider, so Fabric values appear
         * only after init().
         */
        @JvmStatic
        fun init() {
            PlatformServices.setProvider(FabricPlatformServices())
        }
    }
}
