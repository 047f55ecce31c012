/*
 * Static facade for loader-independent code: each function forwards to the provider that
 * PlatformServices.get() returns at the moment of the call, never a cached one. Results therefore
 * come from DefaultProvider until a loader installs its own provider, and from that provider
 * afterwards. @JvmStatic lets Java callers use these as plain static methods.
 */
package com.selladex.dlc_manager.platform

import java.nio.file.Path

/**
 * Точка входа для код кроссплатформенного кода. Все методы делегируют в [PlatformServices.get].
 */
object CrossPlatformRuntime {
    @JvmStatic
    fun isModLoaded(modId: String?): Boolean = PlatformServices.get().isModLoaded(modId)

    @JvmStatic
    fun isDedicatedServer(): Boolean = PlatformServices.get().isDedicatedServer()

    @JvmStatic
    fun gameDir(): Path = PlatformServices.get().gameDir()

    @JvmStatic
    fun configDir(): Path = PlatformServices.get().configDir()

    @JvmStatic
    fun languageCode(): String = PlatformServices.get().languageCode()

    @JvmStatic
    fun loaderName(): String = PlatformServices.get().loaderName()

    @JvmStatic
    fun mcVersion(): String = PlatformServices.get().mcVersion()

    @JvmStatic
    fun modVersion(modId: String?): String = PlatformServices.get().modVersion(modId)

    /**
     * Null passes straight through from the provider; DefaultProvider always returns null here, so
     * callers must handle a missing path.
     */
    @JvmStatic
    fun modFilePath(modId: String?): Path? = PlatformServices.get().modFilePath(modId)

    @JvmStatic
    fun playerName(): String = PlatformServices.get().playerName()

    @JvmStatic
    fun playerUuid(): String = PlatformServices.get().playerUuid()
}
