/*
 * An RCON console screen: it lays out a scrollable text area, a command field, a send button and a
 * back button. A sent command is echoed as "> command" and run off the UI thread through
 * DlcRconClient.execute. The result is handed back to the client thread, split into lines, wrapped
 * to the console width and appended to lines. Drawing, wheel scrolling and scrollbar dragging
 * share scroll and the list bounds. Each of them recomputes the visible line count and the maximum
 * scroll from those bounds, so the layout method must have run before the results are meaningful.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min

class DlcServerRconConsoleScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.rcon_console")) {
    /**
     * A null password becomes a non-null string, so the RCON call always gets a String.
     */
    private val password = password ?: ""
    /**
     * Holds display lines that have already been wrapped to the console width, oldest first.
     */
    private val lines: MutableList<String> = ArrayList()

    /**
     * Index of the first visible line, kept between 0 and the current maximum scroll.
     */
    private var scroll = 0

    /**
     * Stays null until the layout method runs; sendCommand returns early while it is null.
     */
    private var commandField: class_342? = null
    private var sendButton: class_4185? = null
    private var backButton: class_4185? = null

    /**
     * Pixel bounds of the console area, set during layout and read by drawing, hit tests and
     * scroll math.
     */
    private var listLeft = 0
    private var listTop = 0
    private var listRight = 0
    private var listBottom = 0

    /**
     * Set when a press lands on the scrollbar and cleared on any release, so drags keep scrolling
     * even after the mouse leaves the bar.
     */
    private var draggingScrollbar = false

    /**
     * Places the console from y=50 down to 10 px above the button row, which sits at height-30.
     * For a width of 320: sendX=240, fieldX=106, fieldWidth=128.
     */
    override fun method_25426() {
        val margin = 20
        listLeft = margin
        listRight = field_22789 - margin
        listTop = 50
        val buttonY = field_22790 - 30
        listBottom = buttonY - 10

        val backWidth = 80
        val sendWidth = 60
        val gap = 6
        var backX = margin
        val sendX = field_22789 - margin - sendWidth
        var fieldX = backX + backWidth + gap
        var fieldWidth = sendX - gap - fieldX
        // On narrow screens the field is widened to at least 80 px and centred, and the back
        // button is placed to its left.
        if (fieldWidth < 80) {
            fieldWidth = max(80, field_22789 - margin * 2 - sendWidth - gap)
            fieldX = field_22789 / 2 - fieldWidth / 2
            backX = fieldX - backWidth - gap
        }

        val command = class_342(
            field_22793,
            fieldX,
            buttonY,
            fieldWidth,
            20,
            class_2561.method_43471("dlc_manager.server.rcon_command")
        )
        command.method_1880(256)
        val send = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_send")) {
            sendCommand()
        }
            .method_46434(sendX, buttonY, sendWidth, 20)
            .method_46431()
        val back = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            class_310.method_1551().method_1507(parent)
        }
            .method_46434(backX, buttonY, backWidth, 20)
            .method_46431()

        // Stored so that sendCommand can read and clear the field later.
        commandField = command
        sendButton = send
        backButton = back

        method_37063(command)
        method_37063(send)
        method_37063(back)
    }

    /**
     * Draws the background first and the widgets last, so the buttons and field paint over the
     * console area.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFF)

        drawConsole(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * With a font height of 9 the line height is 10; for bounds 50..200 this gives (200-50-4)/10 =
     * 14 visible lines, and 20 stored lines allow a maximum scroll of 6.
     */
    private fun drawConsole(guiGraphics: class_332) {
        guiGraphics.method_25294(listLeft, listTop, listRight, listBottom, 0x22000000)

        val lineHeight = field_22793.field_2000 + 1
        val maxVisible = max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = max(0, lines.size - maxVisible)
        // Pulls scroll back when the bounds have shrunk since it was last set.
        if (scroll > maxScroll) scroll = maxScroll

        val startY = listTop + 2
        val index = scroll
        for (i in 0 until maxVisible) {
            if (index + i >= lines.size) break
            val line = lines[index + i]
            guiGraphics.method_51433(
                field_22793,
                line,
                listLeft + 4,
                startY + i * lineHeight,
                0xC8C8C8,
                false
            )
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll)
    }

    /**
     * Only reacts inside the console bounds and when the content overflows. Positive deltaY moves
     * up one line, otherwise it moves down one line. Returning false lets the default handling
     * run.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            val lineHeight = field_22793.field_2000 + 1
            val maxVisible = max(1, (listBottom - listTop - 4) / lineHeight)
            val maxScroll = max(0, lines.size - maxVisible)
            if (maxScroll > 0) {
                scroll = max(0, min(maxScroll, scroll + if (deltaY > 0.0) -1 else 1))
                return true
            }
        }
        return false
    }

    /**
     * A press on the scrollbar zone is consumed and jumps the view to that spot; other presses go
     * to the widgets.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Clears the drag flag for any button before the default handling.
     */
    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        return super.method_25406(mouseX, mouseY, button)
    }

    /**
     * Hidden when every line fits. The thumb height is proportional to the visible share but at
     * least 20 px. Example: track 51..199 (height 148), 14 visible of 28 lines gives a 74 px
     * thumb; scroll 7 of 14 puts it at 51 + 74*7/14 = 88.
     */
    private fun drawScrollbar(guiGraphics: class_332, maxVisible: Int, maxScroll: Int) {
        val totalLines = lines.size
        if (totalLines <= maxVisible) return

        val barWidth = 6
        val barX = listRight - barWidth - 2
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop
        val barHeight = max(20, trackHeight * maxVisible / max(1, totalLines))
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = trackTop + maxTrack * scroll / max(1, maxScroll)

        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    /**
     * The hit zone is 8 px wide against the 6 px drawn bar; both end 2 px inside listRight, so the
     * zone reaches 2 px further left. It covers the full list height even when no bar is drawn.
     */
    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        val barWidth = 8
        val barX = listRight - barWidth - 2
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom
    }

    /**
     * Inverts the drawScrollbar mapping so the thumb centres on the mouse. Example: maxTrack 74,
     * maxScroll 14, mouseY 125 gives y = 125 - 51 - 37 = 37, so scroll = 37*14/74 = 7. With no
     * overflow, scroll resets to 0.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val lineHeight = field_22793.field_2000 + 1
        val maxVisible = max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = max(0, lines.size - maxVisible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop
        val barHeight = max(20, trackHeight * maxVisible / max(1, lines.size))
        val maxTrack = max(1, trackHeight - barHeight)
        val y = (mouseY - trackTop - barHeight / 2.0).toInt()
        val clamped = max(0, min(maxTrack, y))
        scroll = max(0, min(maxScroll, clamped * maxScroll / max(1, maxTrack)))
    }

    /**
     * Blank input is ignored. Otherwise the field is cleared and the command echoed before the
     * request starts, so the echo appears even if the request fails.
     */
    private fun sendCommand() {
        val field = commandField ?: return
        val command = field.method_1882().trim()
        if (command.isEmpty()) return
        field.method_1852("")
        appendLine("> $command")

        // Without an entry, the host argument falls back to an empty string.
        val host = entry?.host ?: ""
        // Runs the blocking call on the common pool so the screen keeps rendering; 15000 is passed
        // through to execute.
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, command, 15000)
        }
        // The callback switches back to the client thread before touching lines or toasts.
        future.whenComplete { response, throwable ->
            class_310.method_1551().execute {
                // response is null both when the future completed exceptionally and when execute
                // returned null; either way a toast is shown instead of a console line.
                if (response == null) {
                    val toasts = class_310.method_1551().method_1566()
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        toasts,
                        class_2561.method_43471("dlc_manager.server.rcon_exec_failed"),
                        class_2561.method_43473()
                    )
                } else {
                    appendResponse(response)
                }
            }
        }
    }

    /**
     * A null or blank reply still adds one line, built from the translated key with an empty
     * argument.
     */
    private fun appendResponse(response: String?) {
        if (response.isNullOrBlank()) {
            appendLine(class_2561.method_43469("dlc_manager.server.rcon_response", "").string)
            return
        }
        // Splits on \n or \r\n and drops only trailing empty pieces. For example, "a\r\nb\n"
        // becomes ["a","b"], while empty lines in the middle are kept.
        val parts = response.split("\\r?\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (part in parts) {
            appendLine(part)
        }
    }

    /**
     * After each append the view snaps to the bottom so the newest output is visible.
     */
    private fun appendLine(line: String?) {
        if (line == null) return
        appendWrapped(line)
        val lineHeight = field_22793.field_2000 + 1
        val maxVisible = max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = max(0, lines.size - maxVisible)
        scroll = maxScroll
    }

    // Breaks a line into pieces that fit the console width.
    private fun appendWrapped(line: String) {
        // For a screen width of 320 the list spans 20..300, giving 280-12 = 268 px; the width
        // never goes below 40.
        val maxWidth = max(40, listRight - listLeft - 12)
        if (field_22793.method_1727(line) <= maxWidth) {
            lines.add(line)
            return
        }

        var remaining = line
        // Greedy wrap: each pass finds the longest prefix that fits by shrinking one character at
        // a time.
        while (remaining.isNotEmpty()) {
            var cut = remaining.length
            while (cut > 0) {
                val sub = remaining.substring(0, cut)
                if (field_22793.method_1727(sub) <= maxWidth) break
                cut--
            }
            // cut reaches 0 only when a single character is wider than maxWidth; the loop then
            // stops and the rest is added unwrapped below.
            if (cut <= 0) break
            lines.add(remaining.substring(0, cut))
            // Trims characters at or below space from both ends so continuation lines do not start
            // with blanks; this can empty remaining and end the loop.
            remaining = remaining.substring(cut).trim { it <= ' ' }
        }
        // Non-empty here only after the early break on a too-wide character.
        if (remaining.isNotEmpty()) lines.add(remaining)
    }
}
