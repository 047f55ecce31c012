/*
 * Registers the /dlcmanager server command tree through Architectury's CommandRegistrationEvent,
 * so register() must run before that event fires. The server node carries the only permission
 * check, source.method_9259(2). Brigadier checks requires on every node along the path, so update,
 * updatemanager, selfupdate and push inherit it. The root dlcmanager node has no executes, so it
 * cannot run alone. Each executes lambda passes the context source straight to the matching
 * DlcServerCommandHandlers method, whose int becomes the command result.
 */
package com.selladex.dlc_manager.server

import com.mojang.brigadier.Command
import com.mojang.brigadier.context.CommandContext
import dev.architectury.event.events.common.CommandRegistrationEvent
import java.util.function.Predicate
import net.minecraft.class_2168
import net.minecraft.class_2170

/**
 * Регистрирует server-only команды DLC Manager.
 *
 * Каждый узел `/dlcmanager server …` требует прав операции (level 2+)
 * и доступен ТОЛЬКО на выделенном сервере — handler проверяет
 * `DlcConfig.isServerSupportOnServer()` и сторону дедика через
 * `isDedicatedServer()`.
 */
object DlcServerCommands {
    /**
     * Each call adds another listener to CommandRegistrationEvent.EVENT.
     */
    @JvmStatic
    fun register() {
        // registryAccess and environment are ignored, so the tree is registered in every
        // environment, and the dedicated-server check is left to the handlers at run time.
        CommandRegistrationEvent.EVENT
            .register(CommandRegistrationEvent { dispatcher, registryAccess, environment ->
                dispatcher.register(
                    class_2170
                        .method_9247("dlcmanager")
                        .then(
                            class_2170
                                .method_9247("server")
                                .requires(Predicate { source -> source.method_9259(2) }) // требует op
                                .executes(Command { ctx: CommandContext<class_2168> -> DlcServerCommandHandlers.handleServerManager(ctx.getSource()) })
                                .then(
                                    class_2170
                                        .method_9247("update")
                                        .executes(Command { ctx: CommandContext<class_2168> -> DlcServerCommandHandlers.handleServerUpdate(ctx.getSource()) })
                                )
                                .then(
                                    class_2170
                                        .method_9247("updatemanager")
                                        .executes(Command { ctx: CommandContext<class_2168> -> DlcServerCommandHandlers.handleServerUpdateManager(ctx.getSource()) })
                                )
                                .then(
                                    class_2170
                                        .method_9247("selfupdate")
                                        .executes(Command { ctx: CommandContext<class_2168> -> DlcServerCommandHandlers.handleServerSelfUpdate(ctx.getSource()) })
                                )
                                .then(
                                    class_2170
                                        .method_9247("push")
                                        .executes(Command { ctx: CommandContext<class_2168> -> DlcServerCommandHandlers.handleServerPush(ctx.getSource()) })
                                )
                        )
                )
            })
    }
}
