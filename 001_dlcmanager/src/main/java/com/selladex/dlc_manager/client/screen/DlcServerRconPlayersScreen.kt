/*
 * Shows the players reported by a server's remote console and lets the user refresh that list or
 * send op, deop, kick or ban commands for one selected name. Layout bounds are computed when the
 * screen initialises and reused by the drawing, click, wheel and drag handlers, which each derive
 * the same visible-row count and maximum scroll from them. Each request runs off the render thread
 * through a CompletableFuture, and its result is applied back on the client's executor. There the
 * list is parsed, the selection reset and the action widgets enabled only while a valid row is
 * selected, and a successful command triggers a fresh list request.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * A null password is stored as empty text, and a null entry makes every request go to an empty
 * host.
 */
class DlcServerRconPlayersScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.rcon_players")) {
    private val password: String = password ?: ""
    private val players: MutableList<String> = ArrayList()
    /**
     * -1 means no selection; updatePlayersFromList resets it to that, and getSelectedPlayer treats
     * any index outside the list as none.
     */
    private var selected = -1
    /**
     * Index of the first visible row; drawList clamps it down whenever the list shrinks.
     */
    private var scroll = 0

    private var statusText = ""

    companion object {
        private const val ROW_HEIGHT = 18
    }

    /**
     * Kept so updateButtonStates can toggle them; they stay null until method_25426 runs, which
     * the ?. assignments allow for.
     */
    private var refreshButton: class_4185? = null
    private var opButton: class_4185? = null
    private var deopButton: class_4185? = null
    private var kickButton: class_4185? = null
    private var banButton: class_4185? = null
    private var backButton: class_4185? = null

    /**
     * List bounds in screen pixels, set in method_25426 and shared by drawing and every mouse
     * handler.
     */
    private var listLeft = 0
    private var listTop = 0
    private var listRight = 0
    private var listBottom = 0
    /**
     * Set by a press on the scrollbar strip and cleared on any release, so drags keep moving the
     * list even after the pointer leaves the strip.
     */
    private var draggingScrollbar = false

    /**
     * With a screen height of 300 the list spans y 60 to 240, leaving room for the action row at y
     * 32 and the back widget near the bottom.
     */
    override fun method_25426() {
        val margin = 20
        listLeft = margin
        listRight = field_22789 - margin
        listTop = 60
        listBottom = field_22790 - 60

        val buttonY = 32
        val refresh = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_refresh")) {
            refreshPlayers()
        }.method_46434(margin, buttonY, 80, 20).method_46431()

        val op = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_op")) {
            opSelected()
        }.method_46434(margin + 86, buttonY, 60, 20).method_46431()

        val deop = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_deop")) {
            deopSelected()
        }.method_46434(margin + 150, buttonY, 60, 20).method_46431()

        val kick = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_kick")) {
            kickSelected()
        }.method_46434(margin + 214, buttonY, 60, 20).method_46431()

        val ban = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_ban")) {
            banSelected()
        }.method_46434(margin + 278, buttonY, 60, 20).method_46431()

        val back = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(field_22789 - margin - 80, field_22790 - 30, 80, 20).method_46431()

        // Stored before updateButtonStates below, so the four action widgets start disabled while
        // no row is selected.
        refreshButton = refresh
        opButton = op
        deopButton = deop
        kickButton = kick
        banButton = ban
        backButton = back

        method_37063(refresh)
        method_37063(op)
        method_37063(deop)
        method_37063(kick)
        method_37063(ban)
        method_37063(back)

            // The list request finishes later on another thread; until then the list keeps its
            // current contents.
            refreshPlayers()
        updateButtonStates()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF)
        if (statusText.isNotBlank()) {
            // statusText is only filled when the list request fails, and a successful one clears
            // it.
            guiGraphics.method_51433(field_22793, statusText, listLeft, 48, 0xC8C8C8, false)
        }

        drawList(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawList(guiGraphics: class_332) {
        val height = listBottom - listTop
        if (height <= 0) return
        guiGraphics.method_25294(listLeft, listTop, listRight, listBottom, 0x22000000)
        // With a 180-pixel list, 180 / 18 gives 10 rows; 25 players then allow a maximum scroll of
        // 15.
        val maxVisible = max(1, height / ROW_HEIGHT)
        val maxScroll = max(0, players.size - maxVisible)
        // Clamped here because a refresh can shorten the list while scroll still points past its
        // end.
        if (scroll > maxScroll) {
            scroll = maxScroll
        }

        var rowY = listTop + 2
        for (i in players.indices) {
            // Only rows scroll through scroll + maxVisible - 1 are drawn, so rowY advances only
            // for visible rows.
            if (i < scroll || i >= scroll + maxVisible) continue
            val isSelected = i == selected
            if (isSelected) {
                // The selection is painted as a translucent fill plus four one-pixel white edges.
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0x33222222)
                // draw a thin white outline for the selected entry
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF.toInt())
                guiGraphics.method_25294(listLeft + 2, rowY + ROW_HEIGHT - 2, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
                guiGraphics.method_25294(listRight - 3, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
            }
            guiGraphics.method_51433(field_22793, players[i], listLeft + 6, rowY + 4, 0xE6E6E6, false)
            rowY += ROW_HEIGHT
        }

        // draw scrollbar
        drawScrollbar(guiGraphics, maxVisible, maxScroll)
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // check scrollbar
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }

        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // Rows map from mouse Y by integer division: with listTop 60 and scroll 3, a click at
            // y 100 gives 40 / 18 = 2, so index 5. Clicks below the last row fall outside
            // players.indices and pass to the superclass.
            val index = ((mouseY - listTop) / ROW_HEIGHT.toDouble()).toInt() + scroll
            if (index in players.indices) {
                selected = index
                updateButtonStates()
                return true
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            val height = listBottom - listTop
            val maxVisible = max(1, height / ROW_HEIGHT)
            val maxScroll = max(0, players.size - maxVisible)
            if (maxScroll > 0) {
                // Each wheel event moves one row whatever its size: a positive delta scrolls up,
                // anything else down, clamped to 0..maxScroll. When everything fits it returns
                // false, so the event counts as unhandled.
                scroll = max(0, min(maxScroll, scroll + (if (vertical > 0) -1 else 1)))
                return true
            }
        }
        return false
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        return super.method_25406(mouseX, mouseY, button)
    }

    private fun drawScrollbar(guiGraphics: class_332, maxVisible: Int, maxScroll: Int) {
        val totalLines = players.size
        // No bar is drawn when all players fit.
        if (totalLines <= maxVisible) return
        val barWidth = 6
        val barX = listRight - barWidth - 2
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop
        // The thumb is proportional but at least 20 pixels tall: for trackHeight 178 with 10 of 25
        // rows visible it is 71. Its top then moves over maxTrack = 107 pixels, so scroll 15 of 15
        // puts it at trackTop + 107.
        val barHeight = max(20, (trackHeight * maxVisible) / max(1, totalLines))
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = trackTop + (maxTrack * scroll) / max(1, maxScroll)
        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // This strip is checked whether or not a bar is drawn; with nothing to scroll,
        // updateScrollFromMouse just sets scroll to 0.
        val barWidth = 8
        val barX = listRight - barWidth - 2
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val height = listBottom - listTop
        val maxVisible = max(1, height / ROW_HEIGHT)
        val maxScroll = max(0, players.size - maxVisible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop
        val barHeight = max(20, (trackHeight * maxVisible) / max(1, players.size))
        val maxTrack = max(1, trackHeight - barHeight)
        // Centres the thumb on the pointer and maps its top back to a row: with the numbers above,
        // mouseY 150 gives 150 - 61 - 35.5 = 53, and 53 * 15 / 107 = 7.
        var target = (mouseY - trackTop - barHeight / 2.0).toInt()
        target = max(0, min(maxTrack, target))
        scroll = max(0, min(maxScroll, (target * maxScroll) / max(1, maxTrack)))
    }

    private fun refreshPlayers() {
        val host = entry?.host ?: ""
        // Runs the list request on the common pool so the render thread does not wait for the
        // server.
        val future: CompletableFuture<String?> = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, "list", 8000)
        }
        // An exception also arrives here with a null response, so it is reported like a failed
        // connection; the throwable itself is not read. All screen state is changed only inside
        // the client executor task.
        future.whenComplete { response: String?, _: Throwable? ->
            class_310.method_1551().execute {
                if (response == null) {
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.rcon_connect_failed"),
                        class_2561.method_43473()
                    )
                } else {
                    statusText = ""
                    updatePlayersFromList(response)
                }
                // Called in both branches because a successful parse resets the selection.
                updateButtonStates()
            }
        }
    }

    private fun updatePlayersFromList(response: String?) {
        players.clear()
        selected = -1
        if (response == null) return
        // Names are taken from after the first colon and split on commas, so "x: a, b," yields [a,
        // b]. A reply with no colon, or nothing after it, leaves the list empty.
        val colon = response.indexOf(':')
        if (colon < 0 || colon + 1 >= response.length) return
        val list = response.substring(colon + 1).trim()
        if (list.isEmpty()) return
        val parts = list.split(",").dropLastWhile { it.isEmpty() }
            for (part in parts) {
                val name = part.trim()
                if (name.isNotEmpty()) {
                    players.add(name)
                }
            }
    }

    private fun kickSelected() {
        // Each action does nothing without a valid selection and sends the selected name as it
        // stands.
        val player = getSelectedPlayer() ?: return
        runCommand("kick $player", true)
    }

    private fun banSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("ban $player", true)
    }

    private fun opSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("op $player", true)
    }

    private fun deopSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("deop $player", true)
    }

    /**
     * A failure only raises a notification and leaves statusText alone. On success with
     * refreshAfter, which every caller passes as true, the list is requested again, and that also
     * clears the selection.
     */
    private fun runCommand(command: String, refreshAfter: Boolean) {
        val host = entry?.host ?: ""
        val future: CompletableFuture<String?> = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, command, 15000)
        }
        future.whenComplete { response: String?, _: Throwable? ->
            class_310.method_1551().execute {
                if (response == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.rcon_exec_failed"),
                        class_2561.method_43473()
                    )
                } else if (refreshAfter) {
                    refreshPlayers()
                }
            }
        }
    }

    private fun getSelectedPlayer(): String? {
        return if (selected >= 0 && selected < players.size) players[selected] else null
    }

    private fun updateButtonStates() {
        val hasPlayer = getSelectedPlayer() != null
        // Only the four action widgets are toggled; refresh and back keep the state they were
        // created with.
        kickButton?.field_22763 = hasPlayer
        banButton?.field_22763 = hasPlayer
        opButton?.field_22763 = hasPlayer
        deopButton?.field_22763 = hasPlayer
    }
}
