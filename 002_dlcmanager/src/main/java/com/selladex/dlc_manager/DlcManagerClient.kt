/*
 * Adds this mod's client commands and its buttons on the title screen (class_442) and the in-game
 * menu (class_433), then lays those buttons out around the game's own buttons. Most of the work
 * goes to DlcClientRuntime, DlcConfig and DlcUpdateClient. A screen-init listener builds the
 * buttons, adds only those not already present, and calls alignTitleButtons; a tick listener runs
 * that alignment once more on the next tick. The same tick listener syncs enabled resource packs
 * once per session, as soon as field_1724 becomes non-null. Two companion fields carry this state
 * between the two listeners.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.mojang.brigadier.Command
import kotlin.math.abs
import kotlin.math.max
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.class_2561
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_339
import net.minecraft.class_4185
import net.minecraft.class_433
import net.minecraft.class_437
import net.minecraft.class_442

/**
 * Entry point called once by the loader; every listener it registers stays active for the whole
 * client session.
 */
class DlcManagerClient : ClientModInitializer {
    override fun onInitializeClient() {
        // Called before any command or screen listener is registered, so it runs ahead of all of
        // them.
        DlcUpdateService.ensureUpdateDir()
        // Builds /dlcmanager with four subcommands: selfupdate, updatemanager, update and server;
        // each handler returns SINGLE_SUCCESS, so the command never reports failure itself.
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(ClientCommandManager.literal("dlcmanager")
                .executes {
                    openManagerFromCommand()
                    Command.SINGLE_SUCCESS
                }
                .then(ClientCommandManager.literal("selfupdate")
                    .executes {
                        openSelfUpdateFromCommand()
                        Command.SINGLE_SUCCESS
                    })
                .then(ClientCommandManager.literal("updatemanager")
                    .executes {
                        openUpdateManagerFromCommand()
                        Command.SINGLE_SUCCESS
                    })
                .then(ClientCommandManager.literal("update")
                    .executes {
                        openUpdatePromptFromCommand()
                        Command.SINGLE_SUCCESS
                    })
                .then(ClientCommandManager.literal("server")
                    .executes {
                        openServerManagerFromCommand()
                        Command.SINGLE_SUCCESS
                    }))
        }
        // Runs on every screen init, including a repeated init of the same screen instance, which
        // is why each add below first checks for an existing button with the same key.
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen is class_433) {
                addIngameServerButton(screen)
            }
            if (screen !is class_442) {
                return@register
            }
            // Default slot of a 200x20 button centred on the screen; e.g. a 427x240 screen gives x
            // = 113 and y = 108; alignTitleButtons normally moves it later.
            val x = screen.field_22789 / 2 - 100
            val y = screen.field_22790 / 4 + 48
            val w = 200
            val h = 20
            val button = class_4185.method_46430(class_2561.method_43471("dlc_manager.title")) {
                val managerScreen = DlcMaLiLibScreen(screen)
                // A true result means DlcRemoteManager dealt with the click itself, so the manager
                // screen is not opened here.
                if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                    return@method_46430
                }
                class_310.method_1551().method_1507(managerScreen)
            }.method_46434(x, y, w, h).method_46431()
            // The two 20-wide icons start 4 and 28 px to the right of the main button; these are
            // only starting spots, and alignTitleButtons repositions them.
            val updateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_icon")) {
                DlcUpdateClient.openUpdateManager(screen)
            }.method_46434(x + w + 4, y, 20, h).method_46431()
            val packButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.quick_icon")) {
                DlcClientRuntime.openPackManagerFromTitle(screen)
            }.method_46434(x + w + 28, y, 20, h).method_46431()
            // Width is the text width plus 8, but at least 48: text 30 wide gives 48, text 60 wide
            // gives 68.
            val noticeWidth = max(48, class_310.method_1551().field_1772.method_27525(class_2561.method_43471("dlc_manager.notice")) + 8)
            val noticeHeight = 20
            val noticeDefaultX = screen.field_22789 - noticeWidth - 8
            val noticeDefaultY = screen.field_22790 - noticeHeight - 8
            // The default is the bottom-right corner with an 8 px margin; DlcConfig returns an [x,
            // y] pair that may differ from it.
            val noticePos = DlcConfig.computeNoticeButtonPosition(screen.field_22789, screen.field_22790, noticeWidth, noticeHeight, noticeDefaultX, noticeDefaultY)
            val noticeButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.notice")) {
                DlcClientRuntime.openNoticeFromTitle(screen)
            }.method_46434(noticePos[0], noticePos[1], noticeWidth, noticeHeight).method_46431()
            // The main button is matched by its text key through hasDlcButton; the other buttons
            // also need their config switches on before they are added.
            if (!hasDlcButton(screen)) {
                Screens.getButtons(screen).add(button)
            }
            if (DlcConfig.isUButtomShown() && DlcConfig.isUpdateManagerOn() && findButtonByKey(screen, "dlc_manager.update.import_icon") == null) {
                Screens.getButtons(screen).add(updateButton)
            }
            if (DlcConfig.isPButtomShown() && DlcConfig.isPackFuncOn() && findButtonByKey(screen, "dlc_manager.pack.quick_icon") == null) {
                Screens.getButtons(screen).add(packButton)
            }
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton() && findButtonByKey(screen, "dlc_manager.notice") == null) {
                Screens.getButtons(screen).add(noticeButton)
            }
            if (DlcClientRuntime.shouldShowMainMenuNoticePanel()) {
                // These hooks are registered only on this screen instance, so they end with it;
                // they are not removed when the screen is initialised again.
                ScreenEvents.afterRender(screen).register { currentScreen, guiGraphics, mouseX, mouseY, _ ->
                    DlcClientRuntime.renderTitleNoticePanel(currentScreen, guiGraphics, mouseX, mouseY)
                }
                // Fabric's allow callbacks cancel the event on false, so a click the panel handles
                // never reaches the screen's own widgets; scroll and release work the same way
                // below.
                ScreenMouseEvents.allowMouseClick(screen).register { currentScreen, mouseX, mouseY, mouseButton ->
                    !DlcClientRuntime.handleTitleNoticePanelClick(currentScreen, mouseX, mouseY, mouseButton)
                }
                ScreenMouseEvents.allowMouseScroll(screen).register { currentScreen, mouseX, mouseY, horizontalAmount, verticalAmount ->
                    !DlcClientRuntime.handleTitleNoticePanelScroll(currentScreen, mouseX, mouseY, horizontalAmount, verticalAmount)
                }
                ScreenMouseEvents.allowMouseRelease(screen).register { currentScreen, mouseX, mouseY, mouseButton ->
                    !DlcClientRuntime.handleTitleNoticePanelRelease(currentScreen, mouseX, mouseY, mouseButton)
                }
            }
            // Aligns at once, and also records the screen so the tick listener aligns it again
            // after any later changes made in this init pass.
            alignTitleButtons(screen)
            pendingAlignScreen = screen
            // First-run opening and the startup checks come after layout, so any screen they open
            // sees the buttons already placed.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(screen)
            runStartupChecksAsync(screen)
        }
        // The pending screen is cleared whether or not it is still current, so each init causes at
        // most one extra alignment.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            pendingAlignScreen?.let { screen ->
                if (client.field_1755 == screen) {
                    alignTitleButtons(screen)
                }
                pendingAlignScreen = null
            }
            // The flag is set before the sync is queued, so only one sync is scheduled per session
            // even though this check runs every tick.
            if (!resourcePackSynced) {
                if (client.field_1724 == null) {
                    return@register
                }
                resourcePackSynced = true
                client.execute { syncEnabledResourcePacks() }
            }
        }
    }

    companion object {
        /**
         * Starts false and only ever becomes true, so the resource-pack sync happens once per
         * process.
         */
        private var resourcePackSynced = false
        /**
         * Written by the screen-init listener and read and cleared at the end of the next client
         * tick.
         */
        private var pendingAlignScreen: class_437? = null

        private fun syncEnabledResourcePacks() {
            DlcClientRuntime.syncEnabledResourcePacks()
        }

        /**
         * Chooses where the server button goes in this order: in place of a feedback button;
         * beside a mods button by splitting its width; one row under the options button; else a
         * centred default slot.
         */
        private fun addIngameServerButton(screen: class_437) {
            if(!canOpenServerManager()) return
            if (findButtonByKey(screen, "dlc_manager.server.manage") != null) {
                return
            }
            var anchor = findButtonByKey(screen, "menu.sendFeedback")
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.feedback")
            }
            if (anchor != null) {
                // The feedback button's slot is handed over, so both of its flags are cleared and
                // the new button takes its exact position and size.
                anchor.field_22764 = false
                anchor.field_22763 = false
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.mods")
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.options")
            }
            var x = screen.field_22789 / 2 - 100
            var y = screen.field_22790 / 4 + 120
            var w = 200
            var h = 20
            if (anchor != null) {
                // This checks again for a feedback key, because anchor may have been reassigned to
                // mods or options above.
                if (findButtonByKey(screen, "menu.sendFeedback") != null || findButtonByKey(screen, "menu.feedback") != null) {
                    x = anchor.method_46426()
                    y = anchor.method_46427()
                    w = anchor.method_25368()
                    h = anchor.method_25364()
                } else {
                    if (anchor == findButtonByKey(screen, "menu.mods")) {
                        val gap = 4
                        val originalWidth = anchor.method_25368()
                        // With a 200-wide mods button: halfWidth = (200 - 4) / 2 = 98, mods
                        // shrinks to 98, and the server button starts 102 px in with width 200 -
                        // 98 - 4 = 98; max(20, …) keeps both at least 20 wide.
                        val halfWidth = max(20, (originalWidth - gap) / 2)
                        anchor.method_25358(halfWidth)
                        x = anchor.method_46426() + halfWidth + gap
                        y = anchor.method_46427()
                        w = max(20, originalWidth - halfWidth - gap)
                        h = anchor.method_25364()
                    } else {
                        x = anchor.method_46426()
                        // Options anchor: same size, placed one button height plus 4 px below it.
                        y = anchor.method_46427() + anchor.method_25364() + 4
                        w = anchor.method_25368()
                        h = anchor.method_25364()
                    }
                }
            }
            val button = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.manage")) {
                openServerManagerFromIngame(screen)
            }.method_46434(x, y, w, h).method_46431()
            Screens.getButtons(screen).add(button)
        }

        private fun runStartupChecksAsync(screen: class_437) {
            DlcClientRuntime.runStartupChecksAsync(screen)
        }

        /**
         * Matches by translation key, not by label, so the text shown can vary with the language.
         */
        private fun isRealmsButton(widget: class_339): Boolean {
            val contents = widget.method_25369().method_10851()
            return contents is class_2588 && contents.method_11022() == "menu.online"
        }

        private fun findButtonByKey(screen: class_437, key: String): class_339? {
            return DlcClientRuntime.findButtonByKey(screen, key)
        }

        private fun canOpenServerManager(): Boolean {
            return DlcClientRuntime.canOpenServerManager()
        }

        private fun openManagerFromCommand() {
            DlcClientRuntime.openManagerFromCommand()
        }

        private fun openSelfUpdateFromCommand() {
            DlcClientRuntime.openSelfUpdateFromCommand()
        }

        private fun openUpdateManagerFromCommand() {
            DlcClientRuntime.openUpdateManagerFromCommand()
        }

        private fun openUpdatePromptFromCommand() {
            DlcClientRuntime.openUpdatePromptFromCommand()
        }

        private fun openServerManagerFromCommand() {
            DlcClientRuntime.openServerManagerFromCommand()
        }

        /**
         * Tries three known mods-button keys in order and returns the first one present.
         */
        private fun findModsButton(screen: class_437): class_339? {
            return findButtonByKey(screen, "modmenu.title")
                ?: findButtonByKey(screen, "menu.mods")
                ?: findButtonByKey(screen, "fml.menu.mods")
        }

        private fun openServerManagerFromIngame(parent: class_437) {
            DlcClientRuntime.openServerManagerFromIngame(parent)
        }

        private fun findRealmsButton(screen: class_437): class_339? {
            // Searches every child of the screen, not just its button list, and returns the first
            // realms match.
            for (child in screen.method_25396()) {
                if (child is class_339 && isRealmsButton(child)) {
                    return child
                }
            }
            return null
        }

        /**
         * Looks only at Screens.getButtons, comparing the translation key of each widget's text
         * contents.
         */
        private fun hasDlcButton(screen: class_437): Boolean {
            for (widget in Screens.getButtons(screen)) {
                val contents = widget.method_25369().method_10851()
                if (contents is class_2588 && contents.method_11022() == "dlc_manager.title") {
                    return true
                }
            }
            return false
        }

        // Widget height is left as built.
        private fun setWidgetHeight(widget: class_339, height: Int) {
        }

        /**
         * With an options button present, every widget within 1 px of its y is treated as the same
         * row and moved together; otherwise the listed keys are moved one at a time.
         */
        private fun moveBottomRow(screen: class_437, targetY: Int) {
            val optionsWidget = findButtonByKey(screen, "menu.options")
            if (optionsWidget != null) {
                val currentY = optionsWidget.method_46427()
                for (child in screen.method_25396()) {
                    if (child is class_339 && abs(child.method_46427() - currentY) <= 1) {
                        child.method_46419(targetY)
                    }
                }
                return
            }
            val keys = arrayOf("menu.options", "menu.quit", "options.language", "options.accessibility")
            for (key in keys) {
                val widget = findButtonByKey(screen, key)
                if (widget != null) {
                    widget.method_46419(targetY)
                }
            }
        }

        /**
         * Does nothing unless the main DLC button exists. The realms button is taken out, and the
         * DLC row goes right below multiplayer, or in the realms slot when there is no multiplayer
         * button.
         */
        private fun alignTitleButtons(screen: class_437) {
            val realmsWidget = findRealmsButton(screen)
            val multiplayerWidget = findButtonByKey(screen, "menu.multiplayer")
            val modsWidget = findModsButton(screen)
            val dlcWidget = findButtonByKey(screen, "dlc_manager.title") ?: return
            val updateWidget = findButtonByKey(screen, "dlc_manager.update.import_icon")
            val packWidget = findButtonByKey(screen, "dlc_manager.pack.quick_icon")
            realmsWidget?.let {
                it.field_22764 = false
                it.field_22763 = false
            }
            var rowStep = 24
            var rowX = screen.field_22789 / 2 - 100
            var rowY = screen.field_22790 / 4 + 48
            var rowW = 200
            var rowH = 20
            // The anchor gives the row's x, width and height; rowStep is its height plus 4, e.g.
            // 20 gives 24, so multiplayer at y = 100 puts the row at y = 124.
            val anchor = multiplayerWidget ?: realmsWidget
            if (anchor != null) {
                rowStep = anchor.method_25364() + 4
                rowX = anchor.method_46426()
                rowW = anchor.method_25368()
                rowH = anchor.method_25364()
                rowY = anchor.method_46427() + rowStep
                // Without multiplayer, the realms button is hidden and its own row is reused, so
                // no gap is left.
                if (anchor == realmsWidget && multiplayerWidget == null) {
                    rowY = anchor.method_46427()
                }
            }
            // DlcConfig may replace the computed slot; only x and y come back, and width and
            // height stay as computed.
            val pos = DlcConfig.computeTitleButtonPosition(screen.field_22789, screen.field_22790, rowW, rowH, rowX, rowY)
            rowX = pos[0]
            rowY = pos[1]
            if (modsWidget != null) {
                val gap = 4
                // The row is split between mods and DLC: 200 wide gives halfWidth 98, mods at rowX
                // and DLC at rowX + 102; halfWidth is at least 40 however narrow the row is.
                val halfWidth = max(40, (rowW - gap) / 2)
                val iconGap = 4
                val iconWidth = 20
                modsWidget.method_46421(rowX)
                modsWidget.method_46419(rowY)
                modsWidget.method_25358(halfWidth)
                setWidgetHeight(modsWidget, rowH)
                val dlcX = rowX + halfWidth + gap
                val dlcWidth = halfWidth
                // By default the update icon sits 4 px right of the DLC button, at rowX + 204 when
                // halfWidth is 98; the config option puts it 24 px to the left of the DLC button
                // instead.
                var defaultUpdateX = dlcX + dlcWidth + iconGap
                if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = dlcX - iconGap - iconWidth
                }
                val updatePos = DlcConfig.computeTitleUpdateButtonPosition(screen.field_22789, screen.field_22790, iconWidth, rowH, defaultUpdateX, rowY)
                if (updateWidget != null) {
                    updateWidget.method_25358(iconWidth)
                    updateWidget.method_46421(updatePos[0])
                    updateWidget.method_46419(updatePos[1])
                    setWidgetHeight(updateWidget, rowH)
                }
                if (packWidget != null) {
                    packWidget.method_25358(iconWidth)
                    // The pack icon always follows the update icon's final position, 24 px to its
                    // right, whether or not an update button exists.
                    packWidget.method_46421(updatePos[0] + iconWidth + iconGap)
                    packWidget.method_46419(updatePos[1])
                    setWidgetHeight(packWidget, rowH)
                }
                dlcWidget.method_46421(dlcX)
                dlcWidget.method_46419(rowY)
                dlcWidget.method_25358(dlcWidth)
                setWidgetHeight(dlcWidget, rowH)
                // The shared row takes the slot under multiplayer, so the row starting with
                // options is pushed one step down to make room.
                val optionsRowY = rowY + rowStep
                moveBottomRow(screen, optionsRowY)
            } else {
                val iconGap = 4
                val iconWidth = 20
                val dlcWidth = rowW
                var defaultUpdateX = rowX + dlcWidth + iconGap
                if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = rowX - iconGap - iconWidth
                }
                val updatePos = DlcConfig.computeTitleUpdateButtonPosition(screen.field_22789, screen.field_22790, iconWidth, rowH, defaultUpdateX, rowY)
                if (updateWidget != null) {
                    updateWidget.method_25358(iconWidth)
                    updateWidget.method_46421(updatePos[0])
                    updateWidget.method_46419(updatePos[1])
                    setWidgetHeight(updateWidget, rowH)
                }
                if (packWidget != null) {
                    packWidget.method_25358(iconWidth)
                    packWidget.method_46421(updatePos[0] + iconWidth + iconGap)
                    packWidget.method_46419(updatePos[1])
                    setWidgetHeight(packWidget, rowH)
                }
                dlcWidget.method_46421(rowX)
                dlcWidget.method_46419(rowY)
                dlcWidget.method_25358(dlcWidth)
                setWidgetHeight(dlcWidget, rowH)
            }
        }
    }
}
