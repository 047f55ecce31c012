/*
 * Holds the single Provider slot that loader code fills and CrossPlatformRuntime reads on every
 * call. get() never returns null: before setProvider runs with a non-null value, or after it is
 * called with null, every query goes to DefaultProvider. DefaultProvider gives neutral answers,
 * mostly empty strings, plus paths based on the JVM working directory.
 */
package com.selladex.dlc_manager.platform

import java.nio.file.Path

/**
 * Точка доступа к платформо-зависимым функция. Реализация загрузчика
 * внедряется через [setProvider].
 */
object PlatformServices {
    /**
     * Null means no loader provider is installed, and get() then substitutes DefaultProvider.
     */
    private var provider: Provider? = null

    @JvmStatic
    fun setProvider(provider: Provider?) {
        this.provider = provider
    }

    @JvmStatic
    fun get(): Provider = provider ?: DefaultProvider

    /** Контракт, который каждый загрузчик реализует. */
    interface Provider {
        fun gameDir(): Path

        fun configDir(): Path

        fun isModLoaded(modId: String?): Boolean

        fun isDedicatedServer(): Boolean

        fun languageCode(): String

        fun loaderName(): String

        fun mcVersion(): String

        fun modVersion(modId: String?): String

        fun modFilePath(modId: String?): Path?

        fun playerName(): String

        fun playerUuid(): String
    }

    /** Fallback для конфигурации без явной инициализации. */
    private object DefaultProvider : Provider {
        /**
         * Path.of("") is the process working directory. toAbsolutePath().normalize() makes it
         * absolute, so a JVM started in /srv/game yields /srv/game.
         */
        override fun gameDir(): Path = Path.of("").toAbsolutePath().normalize()

        /**
         * Recomputed from gameDir() on each call, so it is always <working dir>/config.
         */
        override fun configDir(): Path = gameDir().resolve("config")

        override fun isModLoaded(modId: String?): Boolean = false

        override fun isDedicatedServer(): Boolean = false

        /**
         * The same fixed code that the Fabric provider falls back to.
         */
        override fun languageCode(): String = "en_us"

        /**
         * Empty strings here and below stand for an unknown value, not an error.
         */
        override fun loaderName(): String = ""

        override fun mcVersion(): String = ""

        override fun modVersion(modId: String?): String = ""

        override fun modFilePath(modId: String?): Path? = null

        override fun playerName(): String = ""

        override fun playerUuid(): String = ""
    }
}
