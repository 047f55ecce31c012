/*
 * Command bodies for the /dlcmanager server subcommands. Each returns the int passed back to the
 * command dispatcher, 1 or 0. Every handler first runs two gates in order, isDedicatedServer then
 * isServerSupportEnabled; each failed gate sends its own failure message, and the handler returns
 * 0. update and selfupdate send a first message, do their work inside CompletableFuture.runAsync,
 * and pass every result message through execute to the server. Messages are translation keys built
 * with class_2561 and sent through sendSuccess or sendFailure.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_5250
import net.minecraft.server.MinecraftServer

object DlcServerCommandHandlers {
    @JvmStatic
    fun handleServerManager(source: class_2168): Int {
        if (!isDedicatedServer(source)) {
            val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_dedicated_only")
            sendFailure(source, message)
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        val hint: class_2561 = class_2561.method_43471("dlc_manager.server.command_open_hint")
        sendSuccess(source, hint)
        return 1
    }

    @JvmStatic
    fun handleServerUpdate(source: class_2168): Int {
        if (!isDedicatedServer(source)) {
            val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_dedicated_only")
            sendFailure(source, message)
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        val message: class_2561 = class_2561.method_43471("dlc_manager.update.applying")
        sendSuccess(source, message)
        // runAsync with no executor runs the check and apply on the common ForkJoin pool, not on
        // the thread that ran the command.
        CompletableFuture.runAsync(Runnable {
            val check: DlcUpdateService.UpdateCheckResult = DlcUpdateService.checkForUpdates()
            if (!check.hasUpdates()) {
                execute(source, Runnable {
                    val none: class_2561 = class_2561.method_43471("dlc_manager.update.no_updates")
                    sendSuccess(source, none)
                })
                return@Runnable
            }
            // A null result from applyUpdates is not special-cased and ends in the generic failed
            // message below.
            val result: DlcUpdateService.UpdateApplyResult? = DlcUpdateService.applyUpdates(check.getUpdates(), false)
            // Outcomes are checked in order. Success sends two messages, success then restart.
            // isMissing sends missing_title. Anything else, including null, sends failed.
            if (result != null && result.isSuccess()) {
                execute(source, Runnable {
                    val success: class_2561 =
                        class_2561.method_43471("dlc_manager.update.success")
                    sendSuccess(source, success)
                    val restart: class_2561 = class_2561.method_43471("dlc_manager.update.restart")
                    sendSuccess(source, restart)
                })
            } else if (result != null && result.isMissing()) {
                execute(source, Runnable {
                    val prefix: class_2561 = class_2561.method_43471("dlc_manager.update.missing_title")
                    sendFailure(source, prefix)
                })
            } else {
                execute(source, Runnable {
                    val failed: class_2561 = class_2561.method_43471("dlc_manager.update.failed")
                    sendFailure(source, failed)
                })
            }
        })
        // Returned as soon as the task is scheduled, so 1 does not mean updates were applied; the
        // outcome arrives only as later messages to the source.
        return 1
    }

    @JvmStatic
    fun handleServerUpdateManager(source: class_2168): Int {
        if (!isDedicatedServer(source)) {
            val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_dedicated_only")
            sendFailure(source, message)
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        // When the update manager is off, the no_updates key is sent as a failure and the handler
        // returns 0.
        if (!DlcConfig.isUpdateManagerOn()) {
            val disabled: class_2561 = class_2561.method_43471("dlc_manager.update.no_updates")
            sendFailure(source, disabled)
            return 0
        }
        // Unlike update, this check runs on the calling thread before the handler returns.
        val check: DlcUpdateService.UpdateCheckResult = DlcUpdateService.checkForUpdates()
        if (!check.hasUpdates()) {
            val none: class_2561 = class_2561.method_43471("dlc_manager.update.no_updates")
            sendSuccess(source, none)
            // Nothing pending returns 0 even though the message goes out as a success.
            return 0
        }
        val updates: List<*>? = check.getUpdates()
        // A null list counts as 0. For example, three pending updates send command_update_list
        // with argument 3.
        val count: Int = if (updates != null) updates.size else 0
        val list: class_2561 = class_2561.method_43469("dlc_manager.server.command_update_list", count)
        sendSuccess(source, list)
        return 1
    }

    @JvmStatic
    fun handleServerSelfUpdate(source: class_2168): Int {
        if (!isDedicatedServer(source)) {
            val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_dedicated_only")
            sendFailure(source, message)
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        val checking: class_2561 = class_2561.method_43471("dlc_manager.self_update.checking")
        sendSuccess(source, checking)
        CompletableFuture.runAsync(Runnable {
            val result: DlcSelfUpdateService.SelfUpdateResult = DlcSelfUpdateService.checkForUpdate()
            // With no update only the none message is sent. Otherwise downloadUpdate runs, and its
            // success flag picks restart or failed.
            if (!result.hasUpdate) {
                execute(source, Runnable {
                    val none: class_2561 = class_2561.method_43471("dlc_manager.self_update.none")
                    sendSuccess(source, none)
                })
                return@Runnable
            }
            val download: DlcSelfUpdateService.DownloadResult = DlcSelfUpdateService.downloadUpdate(result)
            if (download.success) {
                execute(source, Runnable {
                    val restart: class_2561 = class_2561.method_43471("dlc_manager.self_update.restart")
                    sendSuccess(source, restart)
                })
            } else {
                execute(source, Runnable {
                    val failed: class_2561 = class_2561.method_43471("dlc_manager.self_update.failed")
                    sendFailure(source, failed)
                })
            }
        })
        return 1
    }

    @JvmStatic
    fun handleServerPush(source: class_2168): Int {
        if (!isDedicatedServer(source)) {
            val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_dedicated_only")
            sendFailure(source, message)
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        // Even after both gates pass, push always sends command_push_unavailable and returns 0.
        val message: class_2561 = class_2561.method_43471("dlc_manager.server.command_push_unavailable")
        sendFailure(source, message)
        return 0
    }

    /**
     * A null source, or one whose method_9211() gives no server, counts as not dedicated.
     * Otherwise the result is server.method_3816().
     */
    private fun isDedicatedServer(source: class_2168?): Boolean {
        if (source == null) {
            return false
        }
        val server: MinecraftServer? = source.method_9211()
        return server != null && server.method_3816()
    }

    /**
     * Calls DlcConfig.isServerSupportOnServer() on every command and sends command_disabled itself
     * when it is off, so callers only need to return 0.
     */
    private fun isServerSupportEnabled(source: class_2168): Boolean {
        if (!DlcConfig.isServerSupportOnServer()) {
            val message: class_5250 = class_2561.method_43471("dlc_manager.server.command_disabled")
            sendFailure(source, message)
            return false
        }
        return true
    }

    /**
     * Queues the runnable with server.execute when the source has a server. Without one it runs
     * immediately on the current thread, which for the async handlers is the pool thread.
     */
    private fun execute(source: class_2168, runnable: Runnable) {
        val server: MinecraftServer? = source.method_9211()
        if (server != null) {
            server.execute(runnable)
        } else {
            runnable.run()
        }
    }

    private fun sendSuccess(source: class_2168, message: class_2561) {
        // The Supplier only wraps the already-built message; false is passed as the second
        // argument of method_9226.
        source.method_9226(Supplier { message }, false)
    }

    private fun sendFailure(source: class_2168, message: class_2561) {
        source.method_9213(message)
    }
}
