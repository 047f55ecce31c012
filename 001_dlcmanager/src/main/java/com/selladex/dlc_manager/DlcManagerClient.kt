/*
 * Sets up the client side: it registers the client command tree under dlcmanager, adds buttons to
 * newly initialised screens, and uses an end-of-tick callback for delayed follow-up work. On
 * class_433 screens it adds one server-manager button. On class_442 screens it adds a DLC button,
 * optional update, pack and notice buttons and notice-panel input hooks, then repositions them
 * around the existing rows with alignTitleButtons. The companion's two flags connect the
 * AFTER_INIT handler to the tick handler: pendingAlignScreen asks for one re-alignment on the next
 * tick, and resourcePackSynced makes the resource-pack sync run once after client.field_1724
 * becomes non-null.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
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
import net.minecraft.class_364
import net.minecraft.class_4185
import net.minecraft.class_433
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_5348

@Suppress("UnstableApiUsage")
class DlcManagerClient : ClientModInitializer {
    /**
     * The companion state is shared by the AFTER_INIT and END_CLIENT_TICK callbacks registered in
     * onInitializeClient.
     */
    companion object {
        /**
         * Set to true only once and never reset in this class, so syncEnabledResourcePacks is
         * scheduled at most once per run.
         */
        private var resourcePackSynced = false
        /**
         * Holds at most one screen. A later class_442 init replaces it before the tick callback
         * reads it.
         */
        private var pendingAlignScreen: class_437? = null

        /**
         * Places the button by trying anchors in order: a feedback button's slot is taken over,
         * the Mods slot is split in two, a button goes below Options, or, when none is found, a
         * centred default is used.
         */
        private fun addIngameServerButton(screen: class_437) {
            if (!canOpenServerManager()) return
            // AFTER_INIT can run again on the same screen, and this key check stops a second copy
            // of the button being added.
            if (findButtonByKey(screen, "dlc_manager.server.manage") != null) return

            var anchor: class_339? = findButtonByKey(screen, "menu.sendFeedback")
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.feedback")
            }
            // The fields are set to false only on a feedback button, because the new button takes
            // exactly that slot.
            if (anchor != null) {
                anchor.field_22764 = false
                anchor.field_22763 = false
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.mods")
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.options")
            }

            // Default slot when no anchor is found: with field_22789 = 400 and field_22790 = 240,
            // x = 100 and y = 180, 200 by 20.
            var x = screen.field_22789 / 2 - 100
            var y = screen.field_22790 / 4 + 120
            var w = 200
            var h = 20
            if (anchor != null) {
                // The lookups run again here because the anchor variable no longer shows which key
                // matched it.
                if (findButtonByKey(screen, "menu.sendFeedback") != null || findButtonByKey(screen, "menu.feedback") != null) {
                    x = anchor.method_46426()
                    y = anchor.method_46427()
                    w = anchor.method_25368()
                    h = anchor.method_25364()
                } else if (anchor === findButtonByKey(screen, "menu.mods")) {
                    // Share the Mods button's slot side by side: divide its width into two columns.
                    val gap = 4
                    // With a 200-wide Mods button, available = 196 and colWidth = 98. Mods shrinks
                    // to 98, and the new button starts 102 to the right and is 98 wide. Each
                    // column is kept at least 20 wide.
                    val columnCount = 2
                    val originalWidth = anchor.method_25368()
                    val available = originalWidth - gap * (columnCount - 1)
                    val colWidth = Math.max(20, available / columnCount)
                    anchor.method_25358(colWidth)
                    x = anchor.method_46426() + colWidth + gap
                    y = anchor.method_46427()
                    w = Math.max(20, originalWidth - colWidth - gap)
                    h = anchor.method_25364()
                } else {
                    // Options case: same x and size, placed one row height plus 4 below the
                    // anchor.
                    x = anchor.method_46426()
                    y = anchor.method_46427() + anchor.method_25364() + 4
                    w = anchor.method_25368()
                    h = anchor.method_25364()
                }
            }

            val button = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.manage")) {
                openServerManagerFromIngame(screen)
            }
                .method_46434(x, y, w, h)
                .method_46431()
            // The button is added through Screens.getButtons, so findButtonByKey scanning
            // method_25396 sees it on a later init.
            Screens.getButtons(screen).add(button)
        }

        private fun runStartupChecksAsync(screen: class_437) {
            DlcClientRuntime.runStartupChecksAsync(screen)
        }

        /**
         * Matches only translatable contents (class_2588) with the dlc_manager.title key.
         * Literal-text widgets never match.
         */
        private fun hasDlcButton(screen: class_437): Boolean {
            return Screens.getButtons(screen).any { widget ->
                val contents = widget.method_25369().method_10851()
                contents is class_2588 && contents.method_11022() == "dlc_manager.title"
            }
        }

        private fun findRealmsButton(screen: class_437): class_339? {
            return findRealmsButton(screen.method_25396())
        }

        /**
         * Returns the first class_339 child whose key isRealmsButton accepts, or null.
         */
        private fun findRealmsButton(listeners: List<class_364>): class_339? {
            for (child in listeners) {
                if (child is class_339 && isRealmsButton(child)) {
                    return child
                }
            }
            return null
        }

        private fun isRealmsButton(widget: class_339): Boolean {
            val contents = widget.method_25369().method_10851()
            if (contents is class_2588) {
                val key = contents.method_11022()
                return key == "menu.online" || key == "menu.realms"
            }
            return false
        }

        private fun findButtonByKey(screen: class_437, key: String): class_339? {
            return findButtonByKey(screen.method_25396(), key)
        }

        /**
         * Skips children that are not class_339 and compares keys only for class_2588 contents, so
         * a screen with no such widget gives null.
         */
        private fun findButtonByKey(listeners: List<class_364>, key: String): class_339? {
            for (child in listeners) {
                if (child !is class_339) continue
                val contents = child.method_25369().method_10851()
                if (contents is class_2588 && key == contents.method_11022()) {
                    return child
                }
            }
            return null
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
         * Tries three keys in order and returns the first match.
         */
        private fun findModsButton(screen: class_437): class_339? {
            return findButtonByKey(screen, "modmenu.title")
                ?: findButtonByKey(screen, "menu.mods")
                ?: findButtonByKey(screen, "fml.menu.mods")
        }

        private fun openServerManagerFromIngame(parent: class_437) {
            DlcClientRuntime.openServerManagerFromIngame(parent)
        }

        /**
         * Moves every class_339 whose y is within 1 of the Options button's y, so a row can be
         * shifted even when its other widgets are not known by key.
         */
        private fun moveBottomRow(screen: class_437, targetY: Int) {
            // Prefer moving the full bottom row by Options' current Y, so no widget of that row is left behind.
            val optionsWidget = findButtonByKey(screen, "menu.options")
            if (optionsWidget != null) {
                val currentY = optionsWidget.method_46427()
                for (child in screen.method_25396()) {
                    if (child is class_339 && Math.abs(child.method_46427() - currentY) <= 1) {
                        child.method_46419(targetY)
                    }
                }
                return
            }

            // Fallback: move known button keys.
            for (key in arrayOf(
                "menu.options",
                "menu.quit",
                "options.language",
                "options.accessibility"
            )) {
                val button = findButtonByKey(screen, key)
                if (button != null) {
                    button.method_46419(targetY)
                }
            }
        }

        /**
         * Returns without doing anything unless the DLC button exists. The row is anchored under
         * Multiplayer, or placed where Realms was, and then adjusted by DlcConfig. When a Mods
         * button exists, it shares that row with the DLC button in two columns and the row below
         * is pushed down one step.
         */
        private fun alignTitleButtons(screen: class_437) {
            val realmsWidget = findRealmsButton(screen)
            val multiplayerWidget = findButtonByKey(screen, "menu.multiplayer")
            val modsWidget = findModsButton(screen)
            val dlcWidget = findButtonByKey(screen, "dlc_manager.title") ?: return
            val updateWidget = findButtonByKey(screen, "dlc_manager.update.import_icon")
            val packWidget = findButtonByKey(screen, "dlc_manager.pack.quick_icon")

            // Realms is cleared whether or not it ends up as the anchor.
            if (realmsWidget != null) {
                realmsWidget.field_22764 = false
                realmsWidget.field_22763 = false
            }

            // Fallback row with no anchor: 200 by 20 at field_22789/2 - 100, field_22790/4 + 48,
            // and the next row 24 lower.
            var rowStep = 24
            var rowGap = 4
            var rowX = screen.field_22789 / 2 - 100
            var rowY = screen.field_22790 / 4 + 48
            var rowW = 200
            var rowH = 20
            val anchor = multiplayerWidget ?: realmsWidget
            if (anchor != null) {
                // Start the row just below Multiplayer (or in place of Realms), using its size.
                rowGap = 2
                // Example: an anchor at y = 100 with a height of 20 gives rowY = 122 and rowStep =
                // 24.
                rowStep = anchor.method_25364() + 4
                rowX = anchor.method_46426()
                rowW = anchor.method_25368()
                rowH = anchor.method_25364()
                rowY = anchor.method_46427() + anchor.method_25364() + rowGap
                // With Realms as the only anchor, the row takes Realms' own y instead of going
                // below it.
                if (anchor === realmsWidget && multiplayerWidget == null) {
                    rowY = anchor.method_46427()
                }
            }

            // Let the config adjust the final row position.
            val pos = DlcConfig.computeTitleButtonPosition(
                screen.field_22789,
                screen.field_22790,
                rowW,
                rowH,
                rowX,
                rowY
            )
            rowX = pos[0]
            rowY = pos[1]

            if (modsWidget != null) {
                // Split the Mods row into two columns: Mods | DLC Manager.
                val gap = 4
                val columnCount = 2
                // For rowW = 200: available = 196, colWidth = 98, so the DLC button starts at rowX
                // + 102. Each column is at least 40 wide.
                val available = rowW - gap * (columnCount - 1)
                val colWidth = Math.max(40, available / columnCount)

                val updateGap = 4
                val updateW = 20

                modsWidget.method_46421(rowX)
                modsWidget.method_46419(rowY)
                modsWidget.method_25358(colWidth)
                modsWidget.method_53533(rowH)

                // Place our button to the right of Mods by one column width.
                val dlcX = rowX + colWidth + gap
                val dlcW = colWidth

                // Icon buttons go right of the DLC button by default, or left of it if configured.
                var defaultUpdateX = dlcX + dlcW + updateGap
                if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = dlcX - updateGap - updateW
                }
                val updatePos = DlcConfig.computeTitleUpdateButtonPosition(
                    screen.field_22789,
                    screen.field_22790,
                    updateW,
                    rowH,
                    defaultUpdateX,
                    rowY
                )
                if (updateWidget != null) {
                    updateWidget.method_25358(updateW)
                    updateWidget.method_53533(rowH)
                    updateWidget.method_46421(updatePos[0])
                    updateWidget.method_46419(updatePos[1])
                }
                // The pack icon always sits one icon width plus 4 to the right of the update
                // icon's computed position, even when the update widget is absent.
                if (packWidget != null) {
                    packWidget.method_25358(updateW)
                    packWidget.method_53533(rowH)
                    packWidget.method_46421(updatePos[0] + updateW + updateGap)
                    packWidget.method_46419(updatePos[1])
                }

                dlcWidget.method_46421(dlcX)
                dlcWidget.method_46419(rowY)
                dlcWidget.method_25358(dlcW)
                dlcWidget.method_53533(rowH)

                // Keep the rest of the bottom row aligned under Mods/DLC row.
                val optionsRowY = rowY + rowStep
                moveBottomRow(screen, optionsRowY)
            } else {
                // Without Mods, the DLC button keeps the full row width, and the icons follow the
                // same rules as in the Mods branch but are measured from rowX and rowW.
                val updateGap = 4
                val updateW = 20
                val dlcW = rowW
                var defaultUpdateX = rowX + dlcW + updateGap
                if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = rowX - updateGap - updateW
                }
                val updatePos = DlcConfig.computeTitleUpdateButtonPosition(
                    screen.field_22789,
                    screen.field_22790,
                    updateW,
                    rowH,
                    defaultUpdateX,
                    rowY
                )
                if (updateWidget != null) {
                    updateWidget.method_25358(updateW)
                    updateWidget.method_53533(rowH)
                    updateWidget.method_46421(updatePos[0])
                    updateWidget.method_46419(updatePos[1])
                }
                if (packWidget != null) {
                    packWidget.method_25358(updateW)
                    packWidget.method_53533(rowH)
                    packWidget.method_46421(updatePos[0] + updateW + updateGap)
                    packWidget.method_46419(updatePos[1])
                }
                dlcWidget.method_46421(rowX)
                dlcWidget.method_46419(rowY)
                dlcWidget.method_25358(dlcW)
                dlcWidget.method_53533(rowH)
            }
        }
        private fun syncEnabledResourcePacks() {
            DlcClientRuntime.syncEnabledResourcePacks()
        }
    }

    /**
     * Makes sure the update directory exists, then registers commands, screen hooks and the tick
     * hook. All behaviour after that runs from those callbacks.
     */
    override fun onInitializeClient() {
        DlcUpdateService.ensureUpdateDir()

        // Plain /dlcmanager opens the manager, and each literal child opens one other screen.
        ClientCommandRegistrationCallback.EVENT.register(ClientCommandRegistrationCallback { dispatcher, _ ->
            dispatcher.register(
                ClientCommandManager.literal("dlcmanager")
                    .executes {
                        openManagerFromCommand()
                        // Brigadier treats the returned 1 as a success count.
                        1
                    }
                    .then(
                        ClientCommandManager.literal("selfupdate")
                            .executes {
                                openSelfUpdateFromCommand()
                                1
                            }
                    )
                    .then(
                        ClientCommandManager.literal("updatemanager")
                            .executes {
                                openUpdateManagerFromCommand()
                                1
                            }
                    )
                    .then(
                        ClientCommandManager.literal("update")
                            .executes {
                                openUpdatePromptFromCommand()
                                1
                            }
                    )
                    .then(
                        ClientCommandManager.literal("server")
                            .executes {
                                openServerManagerFromCommand()
                                1
                            }
                    )
            )
        })

        // Runs after every screen init. The class_433 branch runs first, and everything below
        // applies only to class_442.
        ScreenEvents.AFTER_INIT.register { _: class_310, screen: class_437, _: Int, _: Int ->
            if (screen is class_433) {
                addIngameServerButton(screen)
            }
            if (screen !is class_442) {
                return@register
            }

            // Starting positions only: alignTitleButtons moves these buttons whenever the DLC
            // button is on the screen.
            val x = screen.field_22789 / 2 - 100
            val y = screen.field_22790 / 4 + 32 + 48
            val w = 200
            val h = 20

            val button = class_4185.method_46430(class_2561.method_43471("dlc_manager.title")) {
                val managerScreen = DlcMaLiLibScreen(screen)
                // When the remote manager reports that it handled the request, the local screen is
                // not opened with method_1507.
                if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                    return@method_46430
                }
                class_310.method_1551().method_1507(managerScreen)
            }
                .method_46434(x, y, w, h)
                .method_46431()

            // The icons sit at x + 204 and x + 228, so each is 20 wide with a 4 gap, just right of
            // the 200-wide DLC button.
            val updateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_icon")) {
                DlcUpdateClient.openUpdateManager(screen)
            }
                .method_46434(x + w + 4, y, 20, h)
                .method_46431()
            val packButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.quick_icon")) {
                DlcClientRuntime.openPackManagerFromTitle(screen)
            }
                .method_46434(x + w + 28, y, 20, h)
                .method_46431()

            // Title-screen notice button: bottom-right by default,
            // width adapted to the current text size.
            val noticeLabel = class_2561.method_43471("dlc_manager.notice")
            // The width is the label's measured width plus 8, with a minimum of 48. A 30-wide
            // label gives 48, and a 60-wide label gives 68.
            val noticeWidth = Math.max(48, class_310.method_1551().field_1772.method_27525(noticeLabel as class_5348) + 8)
            val noticeHeight = 20
            val noticeDefaultX = screen.field_22789 - noticeWidth - 8
            val noticeDefaultY = screen.field_22790 - noticeHeight - 8
            // The default is 8 from the right and bottom edges. For field_22789 = 427 and a width
            // of 68, x = 351 unless the config overrides it.
            val noticePos = DlcConfig.computeNoticeButtonPosition(
                screen.field_22789,
                screen.field_22790,
                noticeWidth,
                noticeHeight,
                noticeDefaultX,
                noticeDefaultY
            )
            val noticeButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.notice")) {
                DlcClientRuntime.openNoticeFromTitle(screen)
            }
                .method_46434(noticePos[0], noticePos[1], noticeWidth, noticeHeight)
                .method_46431()

            // Every add is guarded by a key lookup, so re-running init does not duplicate buttons.
            if (!hasDlcButton(screen)) {
                Screens.getButtons(screen).add(button)
            }
            // The icon is added only when both of its config switches are true.
            if (DlcConfig.isUButtomShown() && DlcConfig.isUpdateManagerOn() && findButtonByKey(screen, "dlc_manager.update.import_icon") == null) {
                Screens.getButtons(screen).add(updateButton)
            }
            if (DlcConfig.isPButtomShown() && DlcConfig.isPackFuncOn() && findButtonByKey(screen, "dlc_manager.pack.quick_icon") == null) {
                Screens.getButtons(screen).add(packButton)
            }
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton() && findButtonByKey(screen, "dlc_manager.notice") == null) {
                Screens.getButtons(screen).add(noticeButton)
            }

            // These hooks are attached to this screen instance only when the panel is enabled at
            // init time.
            if (DlcClientRuntime.shouldShowMainMenuNoticePanel()) {
                ScreenEvents.afterRender(screen).register { currentScreen, guiGraphics, mouseX, mouseY, _ ->
                    DlcClientRuntime.renderTitleNoticePanel(currentScreen, guiGraphics, mouseX, mouseY)
                }
                // The handlers return true when the panel used the event. The negation turns that
                // into false, which cancels the screen's own handling.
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

            // The first alignment runs now. The one-tick-later pass repeats it once the screen's
            // widgets have settled.
            alignTitleButtons(screen)

            // Schedule a re-align on the next client tick.
            pendingAlignScreen = screen

            // Both calls come after the buttons are added and aligned.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(screen)
            runStartupChecksAsync(screen)
        }

        // Runs at the end of every client tick. It first handles any pending re-alignment, then
        // the one-time resource-pack sync.
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { client: net.minecraft.class_310 ->
            // Delayed alignment (1 tick), only if the screen is still open.
            val s = pendingAlignScreen
            if (s != null) {
                val screen = s
                // Compares by identity, so a screen that was closed or replaced within the tick is
                // not realigned.
                if (client.field_1755 === screen) {
                    alignTitleButtons(screen)
                }
                // Cleared whether or not the alignment ran, so each request is handled once.
                pendingAlignScreen = null
            }

            if (resourcePackSynced) {
                return@EndTick
            }

            // The sync waits until client.field_1724 is set. Until then, the flag stays false and
            // the check repeats every tick.
            if (client.field_1724 == null) {
                return@EndTick
            }

            // The flag is set before the sync is queued with execute, so a later tick cannot queue
            // it a second time.
            resourcePackSynced = true
            client.execute { syncEnabledResourcePacks() }
        })
    }
}
