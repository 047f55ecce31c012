/*
 * Decides on each call whether the notice may show, reloading notice.dc every time and recording
 * in two process-wide flags what has already shown. The flags are never reset, so "once" here
 * means once per process.
 */
package com.selladex.dlc_manager.client.notice

import kotlin.jvm.JvmStatic

object DlcNoticeRuntime {
    private var shownOnGameLaunch: Boolean = false
    private var shownOnManagerOpen: Boolean = false

    /**
     * Shows only PER_LAUNCH_GAME notices, and only on the first call that reaches the flag check.
     */
    @JvmStatic
    fun consumeTitleNoticeConfig(): DlcNoticeConfig? {
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled || config.isNeverShow) return null
        if (config.showFrequency != DlcNoticeConfig.ShowFrequency.PER_LAUNCH_GAME) return null
        if (shownOnGameLaunch) return null
        shownOnGameLaunch = true
        return config
    }

    /**
     * PER_LAUNCH_MANAGER shows on every call and PER_GAME_SESSION on the first call only.
     * PER_LAUNCH_GAME is left to the title path.
     */
    @JvmStatic
    fun consumeManagerNoticeConfig(): DlcNoticeConfig? {
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled || config.isNeverShow) return null
        if (config.showFrequency == DlcNoticeConfig.ShowFrequency.PER_LAUNCH_MANAGER) return config
        if (config.showFrequency == DlcNoticeConfig.ShowFrequency.PER_GAME_SESSION) {
            if (shownOnManagerOpen) return null
            shownOnManagerOpen = true
            return config
        }
        if (config.showFrequency == DlcNoticeConfig.ShowFrequency.ONCE) {
            if (config.isNeverShow) return null
            // Saving before returning persists neverShow true, so every later load() is rejected
            // at the earlier check.
            config.isNeverShow = true
            config.save()
            return config
        }
        return null
    }

    /**
     * Ignores neverShow, the frequency and both flags; only a disabled or missing notice returns
     * null.
     */
    @JvmStatic
    fun forceNoticeConfig(): DlcNoticeConfig? {
        val config = DlcNoticeConfig.load()
        return if (config.isNoticeEnabled) config else null
    }

    @JvmStatic
    fun isNoticeEnabled(): Boolean {
        return DlcNoticeConfig.load().isNoticeEnabled
    }
}
